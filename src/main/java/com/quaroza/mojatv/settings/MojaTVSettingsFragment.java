/*
 * Builds the settings screen from R.xml.settings and keeps the "login_new" entry's title and
 * summary in step with the login state in the default SharedPreferences. On creation it reads
 * "is_auth" and, when that is non-zero, shows the decoded stored username. It also registers
 * itself as a change listener, so later writes to "is_auth" update the same entry until onDestroy
 * unregisters it.
 */
package com.quaroza.mojatv.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.quaroza.mojatv.R;

import util.AccountUtils;

public class MojaTVSettingsFragment extends PreferenceFragmentCompat
                implements SharedPreferences.OnSharedPreferenceChangeListener
    {

    /**
     * Set in checkLoginStatus and needed by onDestroy to unregister, so onDestroy relies on
     * onCreatePreferences having run.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        checkLoginStatus();
    }

    private void checkLoginStatus() {

        Context context = this.getContext();
        // The listener is registered before the current state is read, so a change made after this
        // point still reaches onSharedPreferenceChanged.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);

        Preference preference = findPreference("login_new");
        // A missing or zero "is_auth" means logged out; the title and summary from the XML are
        // then left as they are.
        if (preferences.getInt("is_auth", 0) != 0) {
            preference.setTitle("Prijavljeni se kao:");
            String username;
            username = preferences.getString("username", "");
            // The username is stored in the form AccountUtils.encode gave it at login, so it is
            // decoded for display.
            username = AccountUtils.decode(username);
            preference.setSummary(username);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        Log.d("Settings", "On destroy was called");
    }

    @Override
    public void onStop() {
        Log.d("Settings", "On stop was called");
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Settings", "On pause was called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Settings", "On resume was called");
    }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            Log.d("Settings", "PREFERENCES CHANGED : " + key);

            Preference preference = findPreference("login_new");

            // Only a change to "is_auth" refreshes the entry; writing "username" alone does not
            // update the summary.
            if (key == "is_auth") {
                if (prefs.getInt(key, 0) != 0) {
                    preference.setTitle("Prijavljeni se kao:");
                    String username;
                    username = prefs.getString("username", "");
                    username = AccountUtils.decode(username);
                    preference.setSummary(username);
                } else {
                    preference.setTitle("Prijava");
                    preference.setSummary("Kliknite ovdje za prijavu");
                }
            }
        }

}
