/*
 * Inflates the settings layout and, on a first creation only, places a SettingsFragment in its
 * container.
 */
package com.dorvemex.pbscard.activity.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Uses replace rather than add, so the container holds just this one fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }
}
