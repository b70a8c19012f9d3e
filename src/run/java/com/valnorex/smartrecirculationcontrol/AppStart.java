/*
 * Launches MainActivity under Robolectric against a SmartCirc built from the firmware and timers
 * system properties. It runs the main looper for four seconds so the scan, connection and reply
 * can finish. It then prints the title, the timer rows, the state of the add button, what
 * SmartCirc received and the stored preferences. The steps run in this order: process start,
 * SmartCirc setup and range, then the activity. The rows and texts helpers are also used by the
 * tests through AppRun.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import standin.Host;
import standin.SmartCirc;

/**
 * The app's start on this machine: MainActivity launched under Robolectric as the launcher would,
 * with the SmartCirc stand-in in range, then what the main screen shows is printed.
 * mvn -q test -Dtest=AppStart [-Dfirmware=4.0.2] [-Dtimers=0070010001111100,1180022000000011]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Host.startProcess(application);
        SmartCirc smartCirc = SmartCirc.withFirmware(System.getProperty("firmware", "4.0.2"));
        // The timers property is a comma-separated list of 16-character records; empty pieces, as
        // from an empty property or a trailing comma, are skipped.
        for (String timer : System.getProperty("timers", "0070010001111100,1180022000000011").split(",")) {
            if (!timer.isEmpty()) {
                smartCirc.timers.add(timer);
            }
        }
        // The controller is put in range before the activity is built, so the scan the activity
        // starts can already see it.
        smartCirc.comeIntoRange(application);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper tasks due within four seconds of looper time, by which point the
        // timer list is expected to have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.print(rows(activity));
        System.out.println("Add button " + (activity.findViewById(R.id.addTimerButton).isEnabled() ? "enabled" : "disabled"));
        System.out.println("SmartCirc " + smartCirc.version + " received: " + smartCirc.received);
        // Copied into a TreeMap so the preferences print sorted by key.
        Map<String, ?> preferences = new TreeMap<>(activity.getSharedPreferences().getAll());
        System.out.println("Preferences: " + preferences);
    }

    /** The timer rows as the list shows them, a line each. */
    static String rows(MainActivity activity) {
        ListView timerListView = activity.findViewById(R.id.timerListView);
        StringBuilder rows = new StringBuilder();
        // The adapter null check is repeated on each pass, so a list that was never filled prints
        // nothing. getView is given a null convertView, so every row is inflated anew.
        for (int i = 0; timerListView.getAdapter() != null && i < timerListView.getAdapter().getCount(); i++) {
            rows.append(texts(timerListView.getAdapter().getView(i, null, timerListView)).trim()).append('\n');
        }
        return rows.toString();
    }

    /** The texts a view shows, in order. */
    static String texts(View view) {
        // A TextView gives its text plus a space, so a row reads as words separated by spaces
        // before the trailing trim. Other groups recurse into their children in order, and a leaf
        // that is not a TextView gives nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
