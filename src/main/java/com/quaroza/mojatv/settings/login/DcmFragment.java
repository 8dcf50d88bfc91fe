/*
 * Shows the device-allowance screen and, each time its view is created, asks a fixed web API for
 * the user's last allowance through Volley. The request URL is the base address plus
 * "last_allowance/" plus the username read from the default SharedPreferences. Volley hands the
 * JSON reply to handleResponse, which logs the device_allowance of each array element; an error
 * reply is only logged. The screen's buttons and images are looked up in bindViews after
 * inflation.
 */
package com.quaroza.mojatv.settings.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quaroza.mojatv.AppController;
import com.quaroza.mojatv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class DcmFragment extends Fragment implements View.OnClickListener{

    private View rootView;

    private Button oneButton;

    private Button multipleButton;

    private ImageView oneImage;

    private ImageView multipleImage;

    /**
     * Paths are appended directly, so the base must end with a slash.
     */
    private String baseUrl = "https://webtvstream.tvprovider.example/dcm/api/";

    public DcmFragment() {

    }

    private void bindViews() {

        oneImage = rootView.findViewById(R.id.dcm_one_img);
        oneButton = rootView.findViewById(R.id.dcm_one_btn);

        multipleImage = rootView.findViewById(R.id.dcm_multiple_img);
        multipleButton = rootView.findViewById(R.id.dcm_multiple_btn);

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dcm_layout, container, false);
        bindViews();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // This is the stored value, which LoginFragment writes in AccountUtils.encode form, so the
        // URL carries the encoded username; an empty default is used when none was saved.
        String username = prefs.getString("username", "");
        String allowanceUrl = baseUrl + "last_allowance/" + username;

        // Clears every cached response in the shared request queue, not just this one, so the
        // allowance is fetched fresh from the network.
        AppController.getInstance().getRequestQueue().getCache().clear();

        JsonObjectRequest allowanceRequest = new JsonObjectRequest(Request.Method.GET, allowanceUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        Log.d("DCMFragment", "Response: " + jsonObject.toString());
                        // Volley delivers responses on the main thread, so handleResponse runs
                        // there.
                        handleResponse(jsonObject);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure only the message is logged, and the screen stays as inflated.
                        Log.d("DCMFragment", "Error: " + volleyError.getMessage());
                    }
                });

        AppController.getInstance().addToRequestQueue(allowanceRequest);


        return rootView;
    }

    /**
     * Reads an array from the reply object and logs each element's device_allowance string. A
     * missing key or a value of the wrong type throws JSONException, which ends the loop and
     * prints the stack trace.
     */
    private void handleResponse(JSONObject jsonObject) {

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("");

            for(int i=0; i < jsonArray.length(); i++) {

                JSONObject item = (JSONObject) jsonArray.get(i);

                String device_allowance = item.getString("device_allowance");

                Log.d("DCMFragment", "RESPONSE:" + device_allowance);

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}//class
