/*
 * Parses a 16-character controller timer record into an id, an on Time, an off Time and seven day
 * flags, lets callers read and change them, and writes the same layout back through toString.
 * Timers sort by id alone.
 */
package com.valnorex.smartrecirculationcontrol;

import android.content.Context;

/**
 * One controller timer, kept as the controller's 16-character record: the id digit, the on time
 * HHMM, the off time HHMM and seven day flags from Monday to Sunday. For example,
 * "0070010001111100" is timer 0, 07:00 to 10:00, Monday to Friday.
 */
public class Timer implements Comparable<Timer> {
    /**
     * Resource ids of the day names, indexed like days, so index 0 is Monday and 6 is Sunday.
     */
    private static final int[] DAY_NAMES = {R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun};

    private int id;
    private final Time on;
    private final Time off;
    private final boolean[] days = new boolean[7];

    public Timer(String record) {
        // Fixed offsets: char 0 is the id, 1-4 the on time, 5-8 the off time and 9-15 the day
        // flags. A shorter record throws StringIndexOutOfBoundsException, and non-digits in the
        // time fields throw NumberFormatException.
        id = Integer.parseInt(record.substring(0, 1));
        on = new Time(Integer.parseInt(record.substring(1, 3)), Integer.parseInt(record.substring(3, 5)));
        off = new Time(Integer.parseInt(record.substring(5, 7)), Integer.parseInt(record.substring(7, 9)));
        for (int i = 0; i < days.length; i++) {
            // Any character other than '1' leaves the day unchosen.
            days[i] = record.charAt(9 + i) == '1';
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Time getOn() {
        return on;
    }

    public Time getOff() {
        return off;
    }

    public boolean getMon() { return days[0]; }
    public boolean getTue() { return days[1]; }
    public boolean getWed() { return days[2]; }
    public boolean getThu() { return days[3]; }
    public boolean getFri() { return days[4]; }
    public boolean getSat() { return days[5]; }
    public boolean getSun() { return days[6]; }

    public void setMon(boolean on) { days[0] = on; }
    public void setTue(boolean on) { days[1] = on; }
    public void setWed(boolean on) { days[2] = on; }
    public void setThu(boolean on) { days[3] = on; }
    public void setFri(boolean on) { days[4] = on; }
    public void setSat(boolean on) { days[5] = on; }
    public void setSun(boolean on) { days[6] = on; }

    /**
     * The chosen days' short names, separated by spaces; for example "Sat Sun".
     */
    public String getDayOfWeekString(Context context) {
        StringBuilder dayString = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                // A space goes in only before the second and later names, so with no day chosen
                // the result is an empty string.
                if (dayString.length() > 0) {
                    dayString.append(' ');
                }
                dayString.append(context.getString(DAY_NAMES[i]));
            }
        }
        return dayString.toString();
    }

    @Override
    public int compareTo(Timer that) {
        // Ordering uses the id only, so two timers with the same id compare equal whatever their
        // times and days.
        return Integer.compare(id, that.id);
    }

    @Override
    public String toString() {
        // Rebuilds the record layout, which stays 16 characters only while id is one digit and
        // each time string is four characters; id 1, 18:00, 22:00, Saturday and Sunday gives
        // 1180022000000011.
        StringBuilder record = new StringBuilder(16).append(id).append(on.to24HourString()).append(off.to24HourString());
        for (boolean day : days) {
            record.append(day ? '1' : '0');
        }
        return record.toString();
    }
}
