/*
 * Checks how DateTimeOnOff parses, formats and takes differences. It also checks how
 * LogDataAdapter pairs newest-first entries into on and off rows with a zero-padded run time.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The rules the log screen rests on: reading an entry, the time between two, and pairing them in rows. */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    @Test
    public void entryReadsFourteenDigitsOnly() {
        DateTimeOnOff entry = new DateTimeOnOff("20261201134502");
        assertEquals("2026-12-01 13:45:02", entry.toCsvString());
        assertEquals("Dec 1, 2026 01:45:02 PM", entry.toString());
        // Twelve digits fail the 14-digit check, and month 13 fails the non-lenient parse.
        assertThrows(IllegalArgumentException.class, () -> new DateTimeOnOff("261201134502"));
        assertThrows(IllegalArgumentException.class, () -> new DateTimeOnOff("20261301134502"));
    }

    @Test
    public void diffIsAbsoluteInWholeMinutesAndSeconds() {
        DateTimeOnOff on = new DateTimeOnOff("20261231235500");
        // 23:55:00 to 01:00:07 the next day is 65 minutes 7 seconds across the year boundary, and
        // diff gives the same either way round.
        DateTimeOnOff off = new DateTimeOnOff("20270101010007");
        Map<TimeUnit, Integer> diff = on.diff(off);
        assertEquals(65, (int) diff.get(TimeUnit.MINUTES));
        assertEquals(7, (int) diff.get(TimeUnit.SECONDS));
        assertEquals(diff, off.diff(on));
    }

    @Test
    public void adapterPairsEntriesAndPadsTheRunTime() {
        RecyclerView logs = new RecyclerView(RuntimeEnvironment.getApplication());
        // Five entries, newest first: the pairs 08:00:02 to 08:10:05 and 07:00:00 to 07:15:00 make
        // the rows, the odd oldest entry 06:59:00 is left out, and the run time is padded as
        // 10:03.
        logs.setAdapter(new LogDataAdapter(Arrays.asList(new DateTimeOnOff("20261201081005"), new DateTimeOnOff("20261201080002"),
                new DateTimeOnOff("20261201071500"), new DateTimeOnOff("20261201070000"), new DateTimeOnOff("20261201065900"))));

        assertEquals("Dec 1, 2026 08:00:02 AM Dec 1, 2026 08:10:05 AM Run Time 10:03\n"
                + "Dec 1, 2026 07:00:00 AM Dec 1, 2026 07:15:00 AM Run Time 15:00\n", LogTest.logRows(logs));
    }
}
