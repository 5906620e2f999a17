/*
 * Describes a mutable date-time value with per-field getters and setters, a time zone, validity
 * and sign checks, and conversion to a Calendar. It extends the raw Comparable, so each
 * implementation defines its own ordering.
 */
package convert;

import java.util.Calendar;
import java.util.TimeZone;

public interface DateTimeValue extends Comparable
{
    void setTimeZone(TimeZone timezone);

    int getHour();

    void setHour(int hour);

    int getMonth();

    void setMonth(int month);

    boolean isLeapYear();

    int getYear();

    void setDayOfMonth(int dayOfMonth);

    void setMinute(int minute);

    int getMinute();

    boolean isValid();

    Calendar toCalendar();

    int getDayOfMonth();

    void setYear(int year);

    boolean isNegative();

    void setSecond(int second);

    void setMillisecond(int millisecond);

    int getSecond();

    int getMillisecond();

    TimeZone getTimeZone();
}
