/*
 * Opens LiveDataActivity or AboutActivity from MainActivity's menu, pushes live lines from
 * SmartCirc and checks the fields shown. Firmware 4.0.2 lines start with D, 4.1.0AL lines with S
 * and 4.0.1 lines with F, and each layout leaves out the views it does not use. The about tests
 * compare the version fields and the details text, with and without a controller.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Live data and the about screen. */
public class LiveDataTest extends AppRun {
    private MenuBuilder menu;

    /**
     * Calls the menu callbacks directly, then builds the screen from the intent the item started.
     * menu is kept so a test can read item titles afterwards.
     */
    private <T extends Activity> ActivityController<T> open(MainActivity activity, Class<T> screen, int item) {
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
        return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null when the view is absent from the layout in use; the tests assert this for
        // fields a firmware does not show.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void firmware402ShowsTemperaturesFlowPumpAndTimer() {
        LiveDataActivity live = open(launch(), LiveDataActivity.class, R.id.livedataMenuItem).get();
        assertEquals("High Temp", text(live, R.id.highTextView));
        // The fields after D are low temperature, high temperature, flow, pump flag and timer
        // flag. 120 minus 68.5 gives the 51.5F difference, pump 1 reads Pump On and timer 0 reads
        // No Timer Active.
        smartCirc.sendLive("D,68.5,120,3.2,1,0");
        idle(1);

        assertEquals("68.5F", text(live, R.id.lowTempTextView));
        assertEquals("120F", text(live, R.id.highTempTextView));
        assertEquals("51.5F", text(live, R.id.differenceTempTextView));
        assertEquals("3.2", text(live, R.id.flowMeterValueTextView));
        assertEquals("Pump On", text(live, R.id.pumpRunningTextView));
        assertEquals("No Timer Active", text(live, R.id.timerActiveTextView));

        // A line with only three values still updates the temperatures, and afterwards the pump
        // and timer views are no longer found.
        smartCirc.sendLive("D,70,121,0.0");
        idle(1);
        assertEquals("121F", text(live, R.id.highTempTextView));
        assertNull(text(live, R.id.pumpRunningTextView));
        assertNull(text(live, R.id.timerActiveTextView));
    }

    @Test
    public void aquastatShowsOneTemperature() {
        useFirmware("4.1.0AL");
        LiveDataActivity live = open(launch(), LiveDataActivity.class, R.id.livedataMenuItem).get();
        assertNull(text(live, R.id.lowTextView));
        assertNull(text(live, R.id.differenceTempTextView));
        // An S line carries one temperature, then the pump flag and the timer flag: 130F, pump 0
        // reads Pump Off and timer 1 reads Timer Active.
        smartCirc.sendLive("S,130,0,1");
        idle(1);

        assertEquals("Temp", text(live, R.id.highTextView));
        assertEquals("130F", text(live, R.id.highTempTextView));
        assertEquals("Pump Off", text(live, R.id.pumpRunningTextView));
        assertEquals("Timer Active", text(live, R.id.timerActiveTextView));
    }

    @Test
    public void flowFirmwareShowsOnlyFlowAndStopsUpdatingWhenLeft() {
        useFirmware("4.0.1");
        ActivityController<LiveDataActivity> controller = open(launch(), LiveDataActivity.class, R.id.livedataMenuItem);
        LiveDataActivity live = controller.get();
        // On flow-only firmware the menu item reads Live Flow, and no temperature view exists.
        assertEquals("Live Flow", menu.findItem(R.id.livedataMenuItem).getTitle().toString());
        assertNull(text(live, R.id.highTempTextView));
        smartCirc.sendLive("F,2.5,1,1");
        idle(1);
        assertEquals("2.5", text(live, R.id.flowMeterValueTextView));
        assertEquals("Pump On", text(live, R.id.pumpRunningTextView));
        assertEquals("Timer Active", text(live, R.id.timerActiveTextView));

        // After the screen is destroyed, further lines must not change its views, so the flow
        // stays at 2.5.
        controller.pause().stop().destroy();
        smartCirc.sendLive("F,9.9,0,0");
        idle(1);
        assertEquals("2.5", text(live, R.id.flowMeterValueTextView));
    }

    @Test
    public void aboutShowsAppAndFirmwareVersionsAndTheFirmwaresText() {
        AboutActivity about = open(launch(), AboutActivity.class, R.id.aboutMenuItem).get();

        // The app version 2.4.9 is shown with the connected firmware version. The about text joins
        // three string resources in order.
        assertEquals("Version 2.4.9", text(about, R.id.versionTextView));
        assertEquals("Firmware Version 4.0.2", text(about, R.id.firmwareVersionTextView));
        assertEquals(about.getString(R.string.aboutDetails) + about.getString(R.string.aboutDetailsLog) + about.getString(R.string.aboutDetailsLicense),
                text(about, R.id.aboutTextView));
    }

    @Test
    public void aboutWithoutAControllerShowsTheDefaultText() {
        AboutActivity about = open(launchOutOfRange(), AboutActivity.class, R.id.aboutMenuItem).get();

        // Without a controller the firmware version reads Unknown and the default text is shown.
        assertEquals("Firmware Version Unknown", text(about, R.id.firmwareVersionTextView));
        assertEquals(about.getString(R.string.aboutDefault), text(about, R.id.aboutTextView));
    }
}
