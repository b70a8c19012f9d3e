/*
 * Base for the app tests. Before each test it starts the host process and prepares a SmartCirc on
 * firmware 4.0.2 with a weekday timer and a weekend timer; a subclass may replace it with
 * useFirmware before launching. launch brings the controller into range and starts MainActivity,
 * launchOutOfRange starts it with no controller, and both keep the controller in main for later
 * lifecycle steps. The static helpers step the main looper and find or read views by their text.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Host;
import standin.SmartCirc;

/**
 * Runs the app from its start, as AppStart does, against a SmartCirc stand-in on firmware 4.0.2
 * with two timers, a weekday one and a weekend one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected Application application;
    protected SmartCirc smartCirc;
    protected ActivityController<MainActivity> main;

    @Before
    public void startProcess() throws Exception {
        application = RuntimeEnvironment.getApplication();
        Host.startProcess(application);
        useFirmware("4.0.2");
    }

    /**
     * Replaces the SmartCirc outright, so any setting made on the earlier one is lost; call it
     * before launch.
     */
    protected void useFirmware(String version) {
        smartCirc = SmartCirc.withFirmware(version);
        smartCirc.timers.add("0070010001111100");
        smartCirc.timers.add("1180022000000011");
    }

    /** Starts the app with the stand-in in range and lets the scan, connection and reply run. */
    protected MainActivity launch() {
        smartCirc.comeIntoRange(application);
        return launchOutOfRange();
    }

    protected MainActivity launchOutOfRange() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(4);
        return main.get();
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String rows(MainActivity activity) {
        return AppStart.rows(activity);
    }

    protected static String texts(View view) {
        return AppStart.texts(view);
    }

    protected static View findByText(View view, String text) {
        // contentEquals compares the CharSequence by content, so styled text still matches. The
        // search goes depth first and returns the first match, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest one is dismissed, so
        // tests can call contains without a null check.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }
}
