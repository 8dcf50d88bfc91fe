/*
 * Builds its view in code rather than inflating a layout. It is a vertical LinearLayout holding
 * two views: a label with the stored user name, masked by AccountUtils.formatUsername, and a
 * button whose click calls startDeviceAuth on the hosting activity.
 */
package com.quaroza.mojatv.settings.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import util.AccountUtils;

/**
 * Shown by MainLoginActivity once is_auth is set: who is signed in, and a button that authorizes
 * this device again.
 */
public class SignedInFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The preference holds the Base64 form of the name, which formatUsername decodes before
        // masking it.
        String username = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("username", "");

        TextView signedInAs = new TextView(getActivity());
        signedInAs.setText("Prijavljeni ste kao: " + AccountUtils.formatUsername(username));

        Button authorize = new Button(getActivity());
        authorize.setText("Autorizuj ovaj uređaj");
        // The cast requires MainLoginActivity as host; under any other activity the click throws
        // ClassCastException.
        authorize.setOnClickListener(v -> ((MainLoginActivity) requireActivity()).startDeviceAuth());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not dp, so the spacing changes with screen density.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(signedInAs);
        layout.addView(authorize);
        return layout;
    }
}
