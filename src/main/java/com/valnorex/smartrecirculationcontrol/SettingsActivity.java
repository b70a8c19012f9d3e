/*
 * Shows SettingsFragment as the whole content of the activity. The fragment is added only on a
 * fresh start, because after recreation the fragment manager restores the one already there.
 */
package com.valnorex.smartrecirculationcontrol;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
