/*
 * Holds a time of day as an hour from 0 to 23 and a minute from 0 to 59, wrapping out-of-range
 * input around the 24-hour clock. The constructor normalizes its arguments, while plus and minus
 * change this instance in place with a carry or borrow and return it, so a caller that needs the
 * old value must copy it first. The comparisons order by hour, then minute, and two formatters
 * give 12-hour and compact 24-hour text.
 */
package com.valnorex.smartrecirculationcontrol;

/**
 * Utility Time class for creating, performing arithmetic, and comparisons between time elements.
 * Supports 24-Hour time with hour going from 0-23 and min going from 0-59
 */
public class Time {
    private int hour;
    private int min;
    public Time(int hour, int min)
    {
        this.hour = hour;
        this.min = min;
        // Integer division carries whole hours, but Java truncates toward zero, so negative
        // minutes leave a negative remainder that is fixed below; for example (0, -30) gives min
        // -30, then 30 with hour -1, which wraps to 23.
        this.hour += this.min/60;
        this.min = this.min%60;
        if(this.min < 0)
        {
            this.min += 60;
            this.hour--;
        }

        this.hour = this.hour%24;
        if(this.hour < 0)
        {
            this.hour += 24;
        }
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * Borrows an hour when the minutes go negative, so 01:10 minus 00:20 gives 00:50; both
     * operands are expected to be in range already.
     */
    public Time minus(Time that)
    {
        this.min -= that.getMin();
        if(this.min < 0)
        {
            this.hour--;
            if(this.hour < 0)
            {
                this.hour += 24;
            }
            this.min += 60;
        }
        this.hour -= that.getHour();
        if(this.hour < 0)
        {
            this.hour += 24;
        }
        return this;
    }

    /**
     * Carries the same way in reverse, so 23:50 plus 00:20 gives 00:10.
     */
    public Time plus(Time that)
    {
        this.min += that.getMin();
        if(this.min > 59)
        {
            this.hour++;
            if(this.hour > 23)
            {
                this.hour -= 24;
            }
            this.min -= 60;
        }
        this.hour += that.getHour();
        if(this.hour > 23)
        {
            this.hour -= 24;
        }
        return this;
    }

    public boolean greaterThan(Time that)
    {
        if(this.hour > that.hour)
        {
            return true;
        }
        else if(this.hour < that.hour)
        {
            return false;
        }
        return this.min > that.min;
    }

    public boolean lessThan(Time that)
    {
        if(this.hour < that.hour)
            return true;

        else if(this.hour > that.hour)
            return false;

        return this.min < that.min;
    }

    public boolean equalTo(Time that)
    {
        return (this.min == that.min) && (this.hour == that.hour);
    }

    public int compareTo(Time that)
    {
        if(equalTo(that))
        {
            return 0;
        }
        if(greaterThan(that))
        {
            return 1;
        }
        return -1;
    }

    /**
     * Hour 0 shows as 12 AM and hour 13 as 01 PM.
     */
    @Override
    public String toString() {
        if(hour > 12)
        {
            return String.format("%02d:%02d PM", hour - 12, min);
        }
        if(hour == 12)
        {
            return String.format("%02d:%02d PM", hour, min);
        }
        else if(hour==0)
        {
            // Update for 24-hour to 12-hour
            return String.format("%02d:%02d AM", hour + 12, min);
        }
        else // hour is greater than 0 but less than 12
        {
            return String.format("%02d:%02d AM", hour, min);
        }
    }

    /**
     * Gives HHMM with no separator, so 7:05 becomes "0705".
     */
    public String to24HourString() {
        return String.format("%02d%02d", hour, min);
    }
}
