package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Host;

/** Rescan, edit, add and delete timers, leaving and returning to the app. */
public class TimersTest extends AppRun {
    /**
     * Kept so a test can stop and resume the edit screen on its own, apart from the main screen.
     */
    private ActivityController<DisplayTimerActivity> timerScreen;

    private DisplayTimerActivity openTimerScreen(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the edit screen is
        // built from the recorded intent.
        timerScreen = Robolectric.buildActivity(DisplayTimerActivity.class, intent).setup();
        return timerScreen.get();
    }

    private DisplayTimerActivity tapRow(MainActivity activity, int position) {
        ListView timerListView = activity.findViewById(R.id.timerListView);
        // Clicks a freshly built row view, with the position passed as both position and id.
        timerListView.performItemClick(timerListView.getAdapter().getView(position, null, timerListView), position, position);
        return openTimerScreen(activity);
    }

    /** Clicks the timer screen's button and hands what it starts back to the main screen. */
    private void press(DisplayTimerActivity timerScreen, String button) {
        findByText(timerScreen.getWindow().getDecorView(), button).performClick();
        // The intent the button starts goes to the running main screen through newIntent. A button
        // that only finishes the screen starts nothing, hence the null check.
        Intent back = shadowOf(timerScreen).getNextStartedActivity();
        if (back != null) {
            main.newIntent(back);
        }
        idle(1);
    }

    @Test
    public void editingARowChangesItAndSendsIt() {
        MainActivity activity = launch();
        DisplayTimerActivity timerScreen = tapRow(activity, 1);

        // Position 1 holds record "1180022000000011". Its id 1 shows as 2, with on hour 18, off
        // hour 22 and Saturday checked.
        assertEquals("2", ((TextView) timerScreen.findViewById(R.id.timerIdTextView)).getText().toString());
        TimePicker onTimePicker = timerScreen.findViewById(R.id.onTimePicker);
        assertEquals(18, (int) onTimePicker.getHour());
        assertEquals(22, (int) ((TimePicker) timerScreen.findViewById(R.id.offTimePicker)).getHour());
        assertTrue(((CheckBox) timerScreen.findViewById(R.id.satCheckBox)).isChecked());
        assertFalse(((CheckBox) timerScreen.findViewById(R.id.friCheckBox)).isChecked());

        // 17:30 plus Friday turns the record into "1173022000000111". It is sent with prefix "3"
        // and stored at index 1.
        onTimePicker.setHour(17);
        onTimePicker.setMinute(30);
        ((CheckBox) timerScreen.findViewById(R.id.friCheckBox)).setChecked(true);
        press(timerScreen, "Save");

        assertEquals("Timer 1 On 07:00 AM Off 10:00 AM Mon Tue Wed Thu Fri\n"
                + "Timer 2 On 05:30 PM Off 10:00 PM Fri Sat Sun\n", rows(activity));
        assertTrue(smartCirc.received.contains("31173022000000111"));
        assertEquals("1173022000000111", smartCirc.timers.get(1));
    }

    @Test
    public void addingATimerAppendsItUpToTen() {
        // Adds ids 2 to 8 to the two launch timers, nine in all, so Add takes id 9.
        for (int i = 2; i < 9; i++) {
            smartCirc.timers.add(i + "060007000000001");
        }
        MainActivity activity = launch();
        findByText(activity.getWindow().getDecorView(), "Add").performClick();
        DisplayTimerActivity timerScreen = openTimerScreen(activity);
        // Id 9 shows as 10. The sent record "39070010000000000" shows that a new timer runs 07:00
        // to 10:00 with no days.
        assertEquals("10", ((TextView) timerScreen.findViewById(R.id.timerIdTextView)).getText().toString());
        assertEquals(7, (int) ((TimePicker) timerScreen.findViewById(R.id.onTimePicker)).getHour());
        press(timerScreen, "Save");

        assertTrue(rows(activity).endsWith("Timer 10 On 07:00 AM Off 10:00 AM\n"));
        assertTrue(smartCirc.received.contains("39070010000000000"));
        // Ten timers is the limit, so Add is disabled once the tenth is saved.
        assertFalse(activity.findViewById(R.id.addTimerButton).isEnabled());
    }

    @Test
    public void deleteOnANewTimerOnlyClosesTheScreen() {
        MainActivity activity = launch();
        findByText(activity.getWindow().getDecorView(), "Add").performClick();
        DisplayTimerActivity timerScreen = openTimerScreen(activity);
        // A timer never saved is not deleted. Only the screen closes, nothing beyond launch's two
        // commands is sent, and both rows remain.
        press(timerScreen, "Delete");

        assertTrue(timerScreen.isFinishing());
        assertEquals(2, smartCirc.received.size());
        assertEquals(2, rows(activity).split("\n").length);
    }

    @Test
    public void deletingARowSendsItAndRenumbersTheRest() {
        MainActivity activity = launch();
        press(tapRow(activity, 0), "Delete");

        assertEquals("Timer 1 On 06:00 PM Off 10:00 PM Sat Sun\n", rows(activity));
        assertTrue(smartCirc.received.contains("40070010001111100"));
        assertEquals(Arrays.asList("0180022000000011"), smartCirc.timers);
        assertTrue(activity.findViewById(R.id.addTimerButton).isEnabled());
    }

    @Test
    public void rescanFindsAControllerThatWasOutOfRange() {
        MainActivity activity = launchOutOfRange();
        assertEquals("", rows(activity));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem scan = menu.findItem(R.id.scanMenuItem);
        assertTrue(scan.isEnabled());

        // Brought into range before the scan starts, so that scan can find the controller.
        smartCirc.comeIntoRange(application);
        activity.onOptionsItemSelected(scan);
        idle(4);

        assertEquals(2, rows(activity).split("\n").length);
    }

    @Test
    public void backgroundDisconnectsAndReturningListsTheTimersAgain() {
        MainActivity activity = launch();
        // Stopping the main screen disconnects: the rows clear and the controller drops its UART
        // service.
        main.pause().stop();
        idle(1);

        assertEquals("", rows(activity));
        assertNull(MainActivity.smartRecirculationController.getUartService());

        main.start().resume();
        idle(4);
        assertEquals(2, rows(activity).split("\n").length);
        // "2" is sent once at launch and again after the return, so the rows are listed afresh
        // rather than kept.
        assertEquals(2, smartCirc.received.stream().filter("2"::equals).count());
    }

    @Test
    public void aSaveBeforeTheTimersAreListedAgainIsNotApplied() {
        MainActivity activity = launch();
        // Row 1 is opened, then both screens are stopped. The edit screen resumes first, while the
        // main screen is still stopped and has not listed the timers again.
        tapRow(activity, 1);
        main.pause().stop();
        timerScreen.pause().stop();
        idle(1);
        timerScreen.start().resume();
        ((TimePicker) timerScreen.get().findViewById(R.id.onTimePicker)).setHour(17);
        // The save is not applied: row 2 keeps 06:00 PM and no command starting with "3" is sent.
        press(timerScreen.get(), "Save");
        idle(4);

        assertTrue(rows(activity).endsWith("Timer 2 On 06:00 PM Off 10:00 PM Sat Sun\n"));
        assertFalse(smartCirc.received.stream().anyMatch(line -> line.startsWith("3")));
    }

    @Test
    public void aRecreatedMainScreenAloneAnswersTheReturn() {
        launch();
        // recreate replaces the main activity instance.
        main.recreate();
        idle(4);
        main.pause().stop();
        idle(1);
        // With Bluetooth off on return, exactly one dialog must appear, shown by the current main
        // screen and not also by the instance recreate replaced.
        Host.setBluetoothEnabled(application, false);
        main.start().resume();
        idle(1);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(latestDialogText().contains("Bluetooth disabled"));
    }
}
