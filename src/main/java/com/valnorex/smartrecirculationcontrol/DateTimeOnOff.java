package com.valnorex.smartrecirculationcontrol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One run log entry, a time the pump turned on or off, read from the controller's 14 digits
 * yyyyMMddHHmmss.
 */
public class DateTimeOnOff {
    private final Date dateTime;

    public DateTimeOnOff(String digits) {
        if (!digits.matches("\\d{14}")) {
            throw new IllegalArgumentException("Not a log entry: " + digits);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            dateTime = format.parse(digits);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a log entry: " + digits, e);
        }
    }

    /**
     * The absolute time between the two entries, in whole minutes and the seconds left over.
     */
    public Map<TimeUnit, Integer> diff(DateTimeOnOff that) {
        long seconds = Math.abs(dateTime.getTime() - that.dateTime.getTime()) / 1000;
        Map<TimeUnit, Integer> diff = new EnumMap<>(TimeUnit.class);
        diff.put(TimeUnit.MINUTES, (int) (seconds / 60));
        diff.put(TimeUnit.SECONDS, (int) (seconds % 60));
        return diff;
    }

    public String toCsvString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateTime);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US).format(dateTime);
    }
}
