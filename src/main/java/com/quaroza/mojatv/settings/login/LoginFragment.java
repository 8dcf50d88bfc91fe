/*
 * Collects a username and password, saves them to the default SharedPreferences and hands off to
 * the host MainLoginActivity to perform the login. The username is first normalised by
 * AccountUtils.cleanUsername and then stored twice: encoded by AccountUtils.encode under
 * "username", and URL-encoded as UTF-8 under "userid". The password is stored encoded under
 * "password". The same click handler opens the registration and activation pages in a
 * WebViewFragment over frameContainer and toggles whether the password is visible. onCreateView
 * binds the views before setting the listeners, because setListeners uses the bound fields.
 */
package com.quaroza.mojatv.settings.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaroza.mojatv.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import util.AccountUtils;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private View rootView;

    private FragmentManager fragmentManager;

    private EditText usernameField;

    private EditText passwordField;

    private Button loginButton;
    private ImageView togglePasswordIcon;

    private TextView createAccountText;
    private TextView activateAccountText;

    private LinearLayout loginLayout;

    public LoginFragment() {

    }

    private void bindViews() {

        fragmentManager = getActivity().getSupportFragmentManager();

        usernameField = rootView.findViewById(R.id.login_username);
        passwordField = rootView.findViewById(R.id.login_password);

        loginButton = rootView.findViewById(R.id.loginBtn);

        createAccountText = rootView.findViewById(R.id.createAccount);
        activateAccountText = rootView.findViewById(R.id.bhtActivateAccount);

        togglePasswordIcon = rootView.findViewById(R.id.show_hide_password);

        loginLayout = rootView.findViewById(R.id.login_layout);

    }

    private void setListeners() {

        loginButton.setOnClickListener(this);
        createAccountText.setOnClickListener(this);
        activateAccountText.setOnClickListener(this);
        togglePasswordIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // This is the same default store that the settings screen watches, so the values written
        // here are what it and DcmFragment read later.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String url;

        switch (v.getId()) {

            // Each of the three writes below uses its own apply(), which updates the in-memory
            // preferences at once and saves to disk in the background, so startLogin already sees
            // the new values. The cast requires the host to be a MainLoginActivity.
            case R.id.loginBtn:

                //Clean username and store it in preferences
                Log.d("LoginFragment", "Clean username: " + AccountUtils.cleanUsername(usernameField.getText().toString()));
                // The cleaned username is recomputed from the field for every use rather than kept
                // in a variable.
                prefs.edit().putString("username", AccountUtils.encode(AccountUtils.cleanUsername(usernameField.getText().toString()))).apply();

                //Store URL-encoded clean username as user id
                try {
                    // "userid" holds the URL-safe form; for example, a space in the name becomes
                    // "+". UTF-8 is always available, so the catch is not expected to run.
                    prefs.edit().putString("userid", URLEncoder.encode(AccountUtils.cleanUsername(usernameField.getText().toString()), "UTF-8")).apply();


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Store password
                prefs.edit().putString("password", AccountUtils.encode(passwordField.getText().toString())).apply();

                ((MainLoginActivity)requireActivity()).startLogin();

                // getCurrentFocus can return null when no view has focus, which makes
                // getWindowToken throw; the catch covers that case and the keyboard is left as is.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    // no focused view, nothing to hide
                }

                break;

            // The registration and activation pages open inside the app through openWebPage, not
            // in an outside browser.
            case R.id.createAccount:
                url = "https://moj.tvprovider.example/registracija";
                openWebPage(url);
                break;

            case R.id.bhtActivateAccount:
                url = "https://prijava.tvprovider.example/";
                openWebPage(url);
                break;

            case R.id.show_hide_password:

                // Visibility is decided by comparison with the shared PasswordTransformationMethod
                // instance; any other method, including HideReturns, counts as shown, so the tap
                // hides it. The icon is switched to match in both branches.
                if (passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    togglePasswordIcon.setImageResource(R.drawable.show_pass);

                    //Show Password
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    togglePasswordIcon.setImageResource(R.drawable.hide_pass);

                    //Hide Password
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                break;

            default:
                break;
        }
    }

    /**
     * Passes the address under the "url" argument key and adds the fragment over frameContainer
     * with add rather than replace, so the login view stays beneath it; the transaction is not put
     * on the back stack.
     */
    private void openWebPage(String url) {
        Fragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        webViewFragment.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameContainer, webViewFragment).commit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing the container but attachToRoot false gives the correct layout params and leaves
        // attaching to the fragment manager.
        rootView = inflater.inflate(R.layout.login_layout, container, false);
        bindViews();
        setListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }


}//class
