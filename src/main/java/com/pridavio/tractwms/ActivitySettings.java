/*
 * The Connection settings: where the messaging token is sent and the key sent with it, kept in
 * the default shared preferences that WappieMessagingService reads.
 */
package com.pridavio.tractwms;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class ActivitySettings extends CommonMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
