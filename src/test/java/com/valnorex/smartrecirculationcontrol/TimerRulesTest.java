/*
 * Checks the plain-Java rules under the timer screens. These cover the 16-character timer record
 * and its fields, ordering by id, Time arithmetic and its 12-hour text, and how TimerAdapter adds,
 * replaces, removes and renumbers timers. Only the Robolectric runner and the application context
 * are used; no activity is started.
 */
package com.valnorex.smartrecirculationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the timer screens rest on: the record, Time, and the adapter's renumbering. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {

    @Test
    public void timerRecordRoundTripsAndNamesItsDays() {
        // The record is one id digit, the on time as HHmm, the off time as HHmm, then seven day
        // flags starting with Monday. Here that is id 1, 17:30, 22:00, Friday to Sunday.
        Timer timer = new Timer("1173022000000111");
        assertEquals(1, timer.getId());
        assertEquals("1730", timer.getOn().to24HourString());
        assertEquals("2200", timer.getOff().to24HourString());
        assertTrue(timer.getFri() && timer.getSat() && timer.getSun() && !timer.getMon());
        assertEquals("1173022000000111", timer.toString());
        assertEquals("Fri Sat Sun", timer.getDayOfWeekString(RuntimeEnvironment.getApplication()));

        // toString rebuilds the record from the fields. Monday on, Sunday off and on hour 6 give
        // "4" + "0630" + "2200" + "1000110".
        timer.setMon(true);
        timer.setSun(false);
        timer.getOn().setHour(6);
        timer.setId(4);
        assertEquals("4063022001000110", timer.toString());
        // With no day flag set, the day string is empty.
        assertEquals("", new Timer("0070010000000000").getDayOfWeekString(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void timersSortByTheirIds() {
        List<Timer> timers = new ArrayList<>(Arrays.asList(new Timer("2000000000000000"), new Timer("0120013001000000"), new Timer("1000000000000000")));
        // Ordering is by id, so ids 2, 0, 1 come out as 0, 1, 2.
        timers.sort(Timer::compareTo);
        assertEquals("0120013001000000", timers.get(0).toString());
        assertEquals(2, timers.get(2).getId());
    }

    @Test
    public void timeCarriesAndWrapsAroundTheDay() {
        // Minutes past 59 carry into hours, so 1:130 is 03:10, and negative minutes wrap past
        // midnight, so 0:-5 is 23:55. minus and plus wrap the same way: 01:10 - 02:30 is 22:40 and
        // 23:50 + 00:20 is 00:10.
        assertEquals("0310", new Time(1, 130).to24HourString());
        assertEquals("2355", new Time(0, -5).to24HourString());
        assertEquals("2240", new Time(1, 10).minus(new Time(2, 30)).to24HourString());
        assertEquals("0010", new Time(23, 50).plus(new Time(0, 20)).to24HourString());
        // compareTo gives exactly -1, 0 or 1 here, not a minute difference.
        assertEquals(1, new Time(7, 1).compareTo(new Time(7, 0)));
        assertEquals(-1, new Time(6, 59).compareTo(new Time(7, 0)));
        assertEquals(0, new Time(7, 0).compareTo(new Time(7, 0)));
    }

    @Test
    public void timeShowsTwelveHourClock() {
        // Hour 0 shows as 12 AM, hour 12 shows as 12 PM, and hours are zero-padded to two digits.
        assertEquals("12:05 AM", new Time(0, 5).toString());
        assertEquals("09:30 AM", new Time(9, 30).toString());
        assertEquals("12:00 PM", new Time(12, 0).toString());
        assertEquals("01:15 PM", new Time(13, 15).toString());
    }

    @Test
    public void adapterAppendsReplacesAndRenumbersOnRemove() {
        List<Timer> timers = new ArrayList<>(Arrays.asList(new Timer("0070010001111100"), new Timer("1180022000000011")));
        TimerAdapter adapter = new TimerAdapter(RuntimeEnvironment.getApplication(), timers);

        // Id 2 is new, so it is appended. Id 1 exists, so its record is replaced in place at
        // position 1.
        adapter.replaceTimer(new Timer("2060007001000000"));
        adapter.replaceTimer(new Timer("1190022000000011"));
        assertEquals(3, adapter.getCount());
        assertEquals("1190022000000011", adapter.getItem(1).toString());

        // A timer not in the list changes nothing. Removing the first timer shifts each later id
        // down by one, so ids 1 and 2 become 0 and 1.
        adapter.removeTimer(new Timer("3070010000000000"));
        assertEquals(3, adapter.getCount());
        adapter.removeTimer(new Timer("0070010001111100"));
        assertEquals("0190022000000011", adapter.getItem(0).toString());
        assertEquals("1060007001000000", adapter.getItem(1).toString());
    }
}
