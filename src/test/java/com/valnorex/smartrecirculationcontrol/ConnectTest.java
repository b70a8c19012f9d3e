package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

/** Job 1: connect to the controller and list its timers. */
public class ConnectTest extends AppRun {

    @Test
    public void listsTheControllersTimersAndKeepsItsSettings() {
        MainActivity activity = launch();

        assertEquals("Timer 1 On 07:00 AM Off 10:00 AM Mon Tue Wed Thu Fri\n"
                + "Timer 2 On 06:00 PM Off 10:00 PM Sat Sun\n", rows(activity));
        assertTrue(activity.findViewById(R.id.addTimerButton).isEnabled());
        assertEquals("2", smartCirc.received.get(0));
        assertTrue(smartCirc.received.get(1), smartCirc.received.get(1).matches("1\\d{14}"));
        SharedPreferences preferences = activity.getSharedPreferences();
        assertEquals(30, preferences.getInt("fanSpeedKeyHIGH", 0));
        assertEquals(95, preferences.getInt("tempRangesKeyLOW", 0));
        assertEquals(100, preferences.getInt("tempRangesKeyHIGH", 0));
        assertEquals(15, MainActivity.smartRecirculationController.getVersion());
    }

    @Test
    public void bluetoothSwitchedOffAsksToTurnItOnAndDoesNotScan() {
        standin.Host.setBluetoothEnabled(application, false);
        MainActivity activity = launch();

        assertTrue(latestDialogText().contains("Bluetooth disabled"));
        assertEquals("", rows(activity));
        assertTrue(smartCirc.received.isEmpty());
    }

    @Test
    public void controllerWithTheLdServiceIsDropped() {
        smartCirc.ldService = true;
        MainActivity activity = launch();

        assertTrue(latestDialogText().contains("Incorrect App Version"));
        assertEquals("", rows(activity));
        assertTrue(smartCirc.received.isEmpty());
    }
}
