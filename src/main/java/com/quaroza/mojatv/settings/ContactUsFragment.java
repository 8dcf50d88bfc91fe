/*
 * Shows the contact screen and turns taps into outside intents. The phone views open a dial screen
 * for a fixed number, and the web views open the URL held in a string resource. The e-mail views
 * open a mail chooser addressed to the text shown in the e-mail view. onCreateView inflates the
 * layout, then runs bindViews before setListeners, because the listeners are attached to views
 * that bindViews looks up. Each text view shares a case with its icon, so tapping either starts
 * the same action.
 */
package com.quaroza.mojatv.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quaroza.mojatv.R;

public class ContactUsFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onCreateView; bindViews, setListeners and the e-mail case all read it, so they work
     * only after inflation.
     */
    private View rootView;
    private FragmentManager fragmentManager;

    private TextView callUsNumber;
    private TextView emailUsEmail;

    public ContactUsFragment() {

    }

    private void bindViews() {

        // getActivity must be non-null here, which holds while onCreateView runs.
        fragmentManager = getActivity().getSupportFragmentManager();

        callUsNumber = rootView.findViewById(R.id.call_us_number);
        emailUsEmail = rootView.findViewById(R.id.email_us_email);

    }

    private void setListeners() {
        callUsNumber.setOnClickListener(this);
        rootView.findViewById(R.id.call_us_img).setOnClickListener(this);
        rootView.findViewById(R.id.about_us_web).setOnClickListener(this);
        rootView.findViewById(R.id.about_us_img).setOnClickListener(this);
        emailUsEmail.setOnClickListener(this);
        rootView.findViewById(R.id.email_us_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each action is wrapped in try/catch, so a device with no app to handle the intent logs
        // the exception instead of crashing the fragment.
        switch (v.getId()) {


            case R.id.call_us_number:
            case R.id.call_us_img:
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    callIntent.setData(Uri.parse("tel:" + "5550100"));
                    startActivity(callIntent);
                } catch (Exception e ){
                    Log.d("ContactUsFragment", "Exception: " + e.getMessage());
                }
                break;

            case R.id.about_us_img:
            case R.id.about_us_web:
                try {
                    String url = getString(R.string.about_us_web_text);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    Log.d("ContactUsFragment", "Exception: " + e.getMessage());
                }
                break;

            case R.id.email_us_img:
            case R.id.email_us_email:
                try {
                    // The recipient is read from the e-mail view's current text, so the layout's
                    // text decides the address; createChooser lets the user pick the mail app each
                    // time.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", emailUsEmail.getText().toString(), null));
                    startActivity(Intent.createChooser(sendIntent, "Send email..."));
                } catch (Exception e) {
                    Log.d("ContactUsFragment", "Exception: " + e.getMessage());
                }
                break;

            // Clicks from any other view are ignored.
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.contact_us_layout, container, false);
        bindViews();
        setListeners();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }


}//class
