/*
 * Checks how the controller reads reply lines. A settings reply's first field, together with its
 * field count, picks a numeric version code and a display version. Temperature and flow packets
 * fill the live-data screen. Each test launches the app, then feeds text straight to the shared
 * controller and reads the result back from it or from the screen.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the reply parsing rests on: the version code each settings layout gives, and the live packets. */
public class ReplyRulesTest extends AppRun {
    /**
     * Host.startProcess resets this object in place by copying fields into it, so the reference
     * taken when the test object is built stays the live one.
     */
    private final SmartRecirculationController controller = MainActivity.smartRecirculationController;

    /** A settings reply of the given field count: the first field, ones, and an empty timers field. */
    private int versionOf(String first, int fields) {
        // For example "2.0C" with 5 fields sends "2.0C,1,1,1,": three copies of ",1" and a
        // trailing comma that leaves an empty last field.
        controller.processCommand(first + ",1".repeat(fields - 2) + ",");
        return controller.getVersion();
    }

    @Test
    public void fieldCountAndVersionStringPickTheVersionCode() {
        launch();
        // The three arrays are parallel. Entry i pairs a first field with its field count and its
        // expected code, so "4.0.1" in an 8-field reply must give 17.
        String[] firsts = {"2.0C", "4.0.0", "1.4.5R", "3.0.0A", "4.0.0A", "1.0.0CD", "2.0.0CD", "4.0.0CD", "1.4.2R", "2.0.0TT", "2.0.0",
                "4.0.0TT", "4.0.1", "1.4.3R", "3.0.1", "4.0.2", "1.0", "3.0.0AL", "4.1.0AL"};
        int[] fields = {5, 5, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10};
        int[] versions = {12, 21, 11, 13, 18, 8, 9, 20, 5, 10, 3, 16, 17, 6, 7, 15, 4, 14, 19};
        for (int i = 0; i < firsts.length; i++) {
            assertEquals(firsts[i], versions[i], versionOf(firsts[i], fields[i]));
        }

        assertEquals(1, versionOf("30", 7));
        assertEquals("1.4.1", controller.getDisplayVersion());
        // Same 7-field layout as versionOf("30", 7), now with real values, to see what
        // timersEnabled() reports for it.
        controller.processCommand("30,95,100,10,75,20,");
        assertTrue("the very old layout has no timers flag", controller.timersEnabled());
        assertEquals(2, versionOf("90", 6));
        assertEquals("1.2EZ", controller.getDisplayVersion());
    }

    @Test
    public void temperaturePacketsWithUnitsAndFlowPacketsFillTheScreen() {
        launch();
        LiveDataActivity live = Robolectric.buildActivity(LiveDataActivity.class).setup().get();

        // Values here carry their unit. The difference field shows 120 - 70 as "50.0F", while the
        // high reading keeps its text as sent.
        controller.processCommand("T,70F,120F,1,0");
        assertEquals("50.0F", ((TextView) live.findViewById(R.id.differenceTempTextView)).getText().toString());
        assertEquals("120F", ((TextView) live.findViewById(R.id.highTempTextView)).getText().toString());
        // This packet sends bare numbers, yet the high field still shows the F unit.
        controller.processCommand("A,130,2.5,0,1");
        assertEquals("130F", ((TextView) live.findViewById(R.id.highTempTextView)).getText().toString());
        assertEquals("2.5", ((TextView) live.findViewById(R.id.flowMeterValueTextView)).getText().toString());
        assertEquals("Pump Off", ((TextView) live.findViewById(R.id.pumpRunningTextView)).getText().toString());
    }
}
