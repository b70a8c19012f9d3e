package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The settings screen and factory reset. */
public class SettingsTest extends AppRun {
    /**
     * Null until openSettings runs; every test here calls it first.
     */
    private SettingsActivity settingsActivity;
    private SettingsFragment fragment;

    private void openSettings(MainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Settings is reachable only through this item, so the test checks it is enabled before
        // selecting it.
        assertTrue(menu.findItem(R.id.settingsMenuItem).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.settingsMenuItem));
        // Selecting the item only records the started intent. Building SettingsActivity from that
        // recorded intent is what opens the screen under Robolectric.
        settingsActivity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The preference fragment sits directly in android.R.id.content.
        fragment = (SettingsFragment) settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        idle(1);
    }

    private Preference preference(int key) {
        // Keys are string resources. A null result means the current firmware or mode hides that
        // preference.
        return fragment.findPreference(application.getString(key));
    }

    /** Taps the preference; returns the dialog it opens, if any. */
    private DialogFragment tap(int key) {
        preference(key).performClick();
        idle(1);
        // The dialog may be registered under either the support-library tag or the androidx tag,
        // so both are tried. Null is returned when the tap opened no dialog.
        for (String tag : new String[]{"android.support.v7.preference.PreferenceFragment.DIALOG", "androidx.preference.PreferenceFragment.DIALOG"}) {
            if (settingsActivity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
                return (DialogFragment) settingsActivity.getSupportFragmentManager().findFragmentByTag(tag);
            }
        }
        return null;
    }

    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /** Drags a thumb of the range dialog's bar from one value to another. */
    private static void drag(RangeSeekBar<Integer> bar, int from, int to) {
        // The mapping takes 16 dp of padding on each side of the bar. With min 70, max 140, a 1000
        // px bar and density 1, the value 98 lands at 16 + 28 * 968 / 70 = 403.2.
        float padding = 16 * bar.getResources().getDisplayMetrics().density;
        int min = bar.getAbsoluteMinValue();
        int max = bar.getAbsoluteMaxValue();
        long now = SystemClock.uptimeMillis();
        float[] x = new float[2];
        int[] values = {from, to};
        for (int i = 0; i < 2; i++) {
            x[i] = padding + (values[i] - min) * (bar.getWidth() - 2 * padding) / (max - min);
        }
        // The press lands where the from value sits, so from must equal a thumb's current value
        // for that thumb to move. The move and the lift then set it to the to value.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x[0], 20, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x[1], 20, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x[1], 20, 0));
    }

    private int sent(String command) {
        // Counts exact matches only. A command sent twice gives 2, and a longer command that
        // contains it is not counted.
        return (int) smartCirc.received.stream().filter(command::equals).count();
    }

    @Test
    public void firmware402ShowsItsSettingsAndTheAdvancedGroupOnRequest() {
        openSettings(launch());

        assertNotNull(preference(R.string.fanSpeedKey));
        assertNotNull(preference(R.string.tempRangesKey));
        assertNotNull(preference(R.string.timersEnabledKey));
        assertNull(preference(R.string.minTempKey));
        assertNull(preference(R.string.fanSpeedRangesKey));
        assertNull(preference(R.string.countdownSecondsKey));
        assertNull(preference(R.string.tempIncOffKey));
        assertNull(preference(R.string.dormantIntervalMinutesKey));

        // Each tap toggles the advanced group, so the second tap below hides
        // dormantIntervalMinutes again.
        tap(R.string.showAdvancedKey);
        assertNotNull(preference(R.string.dormantIntervalMinutesKey));
        assertNull(preference(R.string.timeOutMinutesKey));
        tap(R.string.showAdvancedKey);
        assertNull(preference(R.string.dormantIntervalMinutesKey));
    }

    @Test
    public void aquastatFirmwareKeepsItsOwnSettingsAndBounds() {
        useFirmware("4.1.0AL");
        openSettings(launch());

        Preference range = preference(R.string.tempRangesKey);
        assertEquals(application.getString(R.string.aquastatTempRangeSummary), range.getSummary());
        // These bounds are the 70 floor the range-dialog rule test relies on.
        assertEquals(70, ((RangeSeekbarPreference) range).getAbsoluteLowValue());
        assertEquals(140, ((RangeSeekbarPreference) range).getAbsoluteHighValue());
        assertNotNull(preference(R.string.tempIncOffKey));
        tap(R.string.showAdvancedKey);
        assertNotNull(preference(R.string.dormantIntervalMinutesKey));
        assertNotNull(preference(R.string.timeOutMinutesKey));
        assertNull(preference(R.string.initialRunTimeSecondsKey));
    }

    @Test
    public void flowFirmwareShowsTheFanSpeedRangeInsteadOfTemperatures() {
        useFirmware("4.0.1");
        openSettings(launch());

        // This is the same code the reply-rules table gives "4.0.1" in an 8-field reply.
        assertEquals(17, MainActivity.smartRecirculationController.getVersion());
        assertNotNull(preference(R.string.fanSpeedRangesKey));
        assertNull(preference(R.string.tempRangesKey));
        assertNull(preference(R.string.fanSpeedKey));
        tap(R.string.showAdvancedKey);
        // The initial run time summary varies by firmware, and this one uses the third text.
        assertEquals(application.getString(R.string.initialRunTimeSecondsSummary3), preference(R.string.initialRunTimeSecondsKey).getSummary());
    }

    @Test
    public void changedSettingsGoToTheControllerOnce() {
        MainActivity activity = launch();
        openSettings(activity);

        RangePreferenceDialogFragmentCompat dialog = (RangePreferenceDialogFragmentCompat) tap(R.string.tempRangesKey);
        // The dialog opens on the stored 95..100, so the drags below start from those thumb
        // values.
        assertEquals(95, (int) dialog.rangeSeekBar.getSelectedMinValue());
        assertEquals(100, (int) dialog.rangeSeekBar.getSelectedMaxValue());
        drag(dialog.rangeSeekBar, 95, 98);
        drag(dialog.rangeSeekBar, 100, 112);
        ok(dialog);
        assertEquals(1, sent("698,112"));
        assertEquals(98, smartCirc.settings.get("low").intValue());

        dialog = (RangePreferenceDialogFragmentCompat) tap(R.string.fanSpeedKey);
        drag(dialog.rangeSeekBar, 30, 45);
        ok(dialog);
        assertEquals(1, sent("545"));

        // Pressing OK without moving a thumb must send nothing, so the count is taken before and
        // compared after.
        int before = smartCirc.received.size();
        ok(tap(R.string.tempRangesKey));
        assertEquals(before, smartCirc.received.size());

        // Turning timers off sends "b0" and greys the main screen's timer rows, checked here on a
        // freshly built row view.
        tap(R.string.timersEnabledKey);
        assertEquals(1, sent("b0"));
        ListView timerListView = activity.findViewById(R.id.timerListView);
        TextView row = timerListView.getAdapter().getView(0, null, timerListView).findViewById(R.id.timerOnTextView);
        assertEquals(Color.LTGRAY, row.getCurrentTextColor());
    }

    @Test
    public void blePowerSettingsReadAndWriteTheControllersPower() {
        openSettings(launch());
        tap(R.string.showAdvancedKey);

        RangePreferenceDialogFragmentCompat dialog = (RangePreferenceDialogFragmentCompat) tap(R.string.bleAdvertisingPowerKey);
        assertEquals(4, (int) dialog.rangeSeekBar.getSelectedMaxValue());
        drag(dialog.rangeSeekBar, 4, -8);
        ok(dialog);
        assertEquals(-8, smartCirc.advertisingPower);
    }

    @Test
    public void blePowerSettingsAreAbsentWithoutThePowerService() {
        // Set before launch, so the app meets a controller without the power service from the
        // start. The advanced group still opens, but both BLE power keys stay out.
        smartCirc.powerService = false;
        openSettings(launch());
        tap(R.string.showAdvancedKey);

        assertNotNull(preference(R.string.dormantIntervalMinutesKey));
        assertNull(preference(R.string.bleAdvertisingPowerKey));
        assertNull(preference(R.string.bleDefaultPowerKey));
    }

    @Test
    public void factoryResetNeedsYes() {
        MainActivity activity = launch();
        openSettings(activity);

        DialogFragment dialog = tap(R.string.factoryResetKey);
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("no");
        ok(dialog);
        assertFalse(settingsActivity.isFinishing());
        assertEquals(2, smartCirc.received.size());

        dialog = tap(R.string.factoryResetKey);
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("YES");
        ok(dialog);
        idle(1);
        assertTrue(settingsActivity.isFinishing());
        // The reset is a 15-character command made of "0" and today's date in yyyyMMdd, followed
        // by more characters. "2" is sent next, and the timer list ends empty.
        String reset = smartCirc.received.get(2);
        assertTrue(reset, reset.startsWith("0" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertEquals(15, reset.length());
        assertEquals("2", smartCirc.received.get(3));
        assertEquals("", rows(activity));
    }
}
