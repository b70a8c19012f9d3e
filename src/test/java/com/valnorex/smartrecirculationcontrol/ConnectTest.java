/*
 * Checks the first connection. When all goes well, the timers are listed and the controller's
 * settings are stored. For a switched-off adapter, a controller with the ld service, and denied
 * nearby-devices permission, a dialog shows and nothing reaches the controller. After the
 * permission is granted, the scan goes ahead.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Connect to the controller and list its timers. */
public class ConnectTest extends AppRun {

    @Test
    public void listsTheControllersTimersAndKeepsItsSettings() {
        MainActivity activity = launch();

        assertEquals("Timer 1 On 07:00 AM Off 10:00 AM Mon Tue Wed Thu Fri\n"
                + "Timer 2 On 06:00 PM Off 10:00 PM Sat Sun\n", rows(activity));
        assertTrue(activity.findViewById(R.id.addTimerButton).isEnabled());
        // received records what the app sent, in order: the timer request "2" first, then "1"
        // followed by 14 digits.
        assertEquals("2", smartCirc.received.get(0));
        assertTrue(smartCirc.received.get(1), smartCirc.received.get(1).matches("1\\d{14}"));
        SharedPreferences preferences = activity.getSharedPreferences();
        // These values come from preferences the app stored after the reply; the default 0 makes a
        // missing key fail.
        assertEquals(30, preferences.getInt("fanSpeedKeyHIGH", 0));
        assertEquals(95, preferences.getInt("tempRangesKeyLOW", 0));
        assertEquals(100, preferences.getInt("tempRangesKeyHIGH", 0));
        // The controller object holds version number 15 for firmware 4.0.2.
        assertEquals(15, MainActivity.smartRecirculationController.getVersion());
    }

    @Test
    public void bluetoothSwitchedOffAsksToTurnItOnAndDoesNotScan() {
        standin.Host.setBluetoothEnabled(application, false);
        MainActivity activity = launch();

        assertTrue(latestDialogText().contains("Bluetooth disabled"));
        // No rows and an empty received list show that the scan never reached the controller.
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

    @Test
    public void nearbyDevicesPermissionIsAskedForBeforeTheScan() {
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity activity = launch();
        assertTrue(latestDialogText().contains("Nearby devices access required"));
        assertEquals("", rows(activity));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already due, such as the permission request posted by the button
        // click.
        idle(0);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(application).grantPermissions(asked);
        // Robolectric does not deliver the result on its own, so it is passed by hand with request
        // code 1 and both permissions granted; the rows appear once the scan has run.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(4);
        assertEquals(2, rows(activity).split("\n").length);
    }
}
