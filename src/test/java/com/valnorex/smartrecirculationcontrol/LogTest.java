/*
 * Tests ShowLogActivity. openLog puts four entries in SmartCirc's log, launches the app, and opens
 * the log from the menu while pausing and stopping the main screen. The tests check the rows, the
 * CSV written to Downloads, the permission path and a garbled reply that is asked for again.
 * logRows binds every adapter position into a fresh holder, so rows are read without layout.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The run log and saving it as CSV. */
public class LogTest extends AppRun {
    private ActivityController<ShowLogActivity> showLog;

    private ShowLogActivity openLog() {
        // The entries are newest first and pair into the runs 07:00:00 to 07:30:10 and 06:40:00 to
        // 06:45:05.
        smartCirc.log.addAll(Arrays.asList("20261201073010", "20261201070000", "20261201064505", "20261201064000"));
        MainActivity activity = launch();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.logMenuItem));
        // Main is paused before the log screen is built and stopped after it. This is the order
        // Android uses when one activity covers another.
        main.pause();
        showLog = Robolectric.buildActivity(ShowLogActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        main.stop();
        return showLog.get();
    }

    static String logRows(RecyclerView logs) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < logs.getAdapter().getItemCount(); i++) {
            // A new FrameLayout parent for each row lets the holder inflate without laying out the
            // RecyclerView.
            RecyclerView.ViewHolder holder = logs.getAdapter().onCreateViewHolder(new FrameLayout(logs.getContext()), 0);
            logs.getAdapter().onBindViewHolder(holder, i);
            rows.append(texts(holder.itemView).trim()).append('\n');
        }
        return rows.toString();
    }

    private MenuItem saveItem(ShowLogActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.saveLog);
    }

    private String savedLog() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SmartCircLog.csv");
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * The CSV writes the run time as unpadded minutes:seconds, 5:5, while the screen pads it to
     * 05:05.
     */
    private static final String CSV = "Pump On,Pump Off,Run Time (min:sec)\n"
            + "2026-12-01 07:00:00,2026-12-01 07:30:10,30:10\n"
            + "2026-12-01 06:40:00,2026-12-01 06:45:05,5:5\n";

    @Test
    public void logListsRunsAndSavesThemWithThePermissionHeld() throws Exception {
        ShowLogActivity activity = openLog();
        // Save stays disabled until the log has arrived.
        assertFalse(saveItem(activity).isEnabled());
        idle(1);

        // The third command sent is "a", after the timer request "2" and the "1" command sent on
        // connect.
        assertEquals("a", smartCirc.received.get(2));
        assertEquals("Dec 1, 2026 07:00:00 AM Dec 1, 2026 07:30:10 AM Run Time 30:10\n"
                + "Dec 1, 2026 06:40:00 AM Dec 1, 2026 06:45:05 AM Run Time 05:05\n", logRows(activity.findViewById(R.id.logs)));
        MenuItem save = saveItem(activity);
        assertTrue(save.isEnabled());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onOptionsItemSelected(save);
        assertEquals(CSV, savedLog());
        assertEquals("Log saved to Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsksForThePermissionAndWritesOnReturnWithoutDisconnecting() throws Exception {
        ShowLogActivity activity = openLog();
        idle(1);
        activity.onOptionsItemSelected(saveItem(activity));
        // Without the permission held, save requests WRITE_EXTERNAL_STORAGE instead of writing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The pause and resume match what happens around the permission dialog, and the file is
        // written on resume once the permission is granted.
        showLog.pause();
        idle(1);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showLog.resume();
        idle(1);

        assertEquals(CSV, savedLog());
        // The pause must not disconnect: the UART service is still set, and timers were asked for
        // only once.
        assertNotNull(MainActivity.smartRecirculationController.getUartService());
        assertEquals(1, smartCirc.received.stream().filter("2"::equals).count());
    }

    @Test
    public void garbledLogReplyIsAskedForAgain() {
        // The first log reply arrives garbled, so the app sends "a" a second time and then shows
        // the two rows.
        smartCirc.spoilNextLog = true;
        ShowLogActivity activity = openLog();
        idle(1);

        assertEquals(2, smartCirc.received.stream().filter("a"::equals).count());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.logs)).getAdapter().getItemCount());
    }
}
