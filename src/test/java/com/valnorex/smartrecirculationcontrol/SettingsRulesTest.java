/*
 * Checks two settings rules. Each changed preference key becomes its own controller command, and
 * the commands are received in the order the edits were applied. The range dialog opens on the
 * stored low and high values, pulled inside the preference's bounds when they fall outside. Both
 * tests edit SharedPreferences directly rather than through the screen.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the settings screen rests on: routing a changed key to its command, and the range dialog's start. */
public class SettingsRulesTest extends AppRun {

    @Test
    public void eachChangedKeyGoesToItsOwnCommand() {
        MainActivity activity = launch();
        SharedPreferences preferences = activity.getSharedPreferences();

        // The LOW and HIGH halves of a range key go in one apply, so the pair yields a single
        // command "57,25": a prefix, then low, a comma and high.
        preferences.edit().putInt("fanSpeedRangesKeyLOW", 7).putInt("fanSpeedRangesKeyHIGH", 25).apply();
        preferences.edit().putInt("minTempKeyHIGH", 92).apply();
        preferences.edit().putInt("absoluteTempRangesKeyLOW", 80).putInt("absoluteTempRangesKeyHIGH", 90).apply();
        preferences.edit().putInt("dormantIntervalMinutesKeyHIGH", 12).apply();
        preferences.edit().putInt("flowMeterDelayHundredthsKeyHIGH", 50).apply();
        preferences.edit().putInt("countdownSecondsKeyHIGH", 120).apply();
        preferences.edit().putInt("timeOutMinutesKeyHIGH", 9).apply();
        preferences.edit().putInt("tempIncOffKeyHIGH", 3).apply();
        // Lets queued work run before the received list is read.
        idle(1);

        // The first two received lines come from launch, so they are skipped; the factory-reset
        // test sees exactly two. Single-value keys send a prefix plus the value, for example
        // timeOutMinutes 9 as "c9".
        assertEquals("[57,25, 592, 680,90, 712, 850, 9120, c9, d3]", smartCirc.received.subList(2, smartCirc.received.size()).toString());
    }

    @Test
    public void rangeDialogOpensOnTheStoredRangeKeptInsideItsBounds() {
        useFirmware("4.1.0AL");
        MainActivity activity = launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // 98..112 lies inside this firmware's 70..140 bounds, so the dialog opens on it unchanged.
        activity.getSharedPreferences().edit().putInt("tempRangesKeyLOW", 98).putInt("tempRangesKeyHIGH", 112).apply();
        fragment.findPreference("tempRangesKey").performClick();
        idle(1);
        RangePreferenceDialogFragmentCompat dialog = (RangePreferenceDialogFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertEquals(98, (int) dialog.rangeSeekBar.getSelectedMinValue());
        assertEquals(112, (int) dialog.rangeSeekBar.getSelectedMaxValue());
        dialog.dismiss();
        idle(1);

        // 40..60 lies wholly below the 70 floor, so both thumbs are pulled up to 70.
        activity.getSharedPreferences().edit().putInt("tempRangesKeyLOW", 40).putInt("tempRangesKeyHIGH", 60).apply();
        fragment.findPreference("tempRangesKey").performClick();
        idle(1);
        dialog = (RangePreferenceDialogFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertEquals(70, (int) dialog.rangeSeekBar.getSelectedMinValue());
        assertEquals(70, (int) dialog.rangeSeekBar.getSelectedMaxValue());
    }
}
