package net.lormelix.util;

import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.lormelix.db.DefaultValueSupplier;

/**
 * Various time-related methods.
 */
@SuppressWarnings("unused")
public abstract class TimeUtils
{
    /**
     * These are resolved once, on the first successful lookup, and never reset here.
     */
    public static boolean is24Hour, is24HourResolved;  //whether the device uses 24h format (no AM/PM suffix), and whether that was already resolved
    public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");    //GMT (same as UTC) zone

    /**
     * Each thread gets one shared Calendar. Read every needed field before calling another method
     * that uses getCalendar(), because it moves the same instance.
     */
    public static final ThreadLocalHolder calendarHolder = new ThreadLocalHolder(new DefaultValueSupplier((byte) 2), (byte) 0);
    public static final ThreadLocalHolder dateFormatHolder = new ThreadLocalHolder(new DefaultValueSupplier((byte) 3), (byte) 1);

    /**
     * Pads only values below 10, so 7 gives "07" and 42 gives "42".
     */
    public static void appendTwoDigits(int value, StringBuilder sb)
    {
        if(value < 10)
            sb.append('0');
        sb.append(value);
    }

    //<editor-fold desc="Core helpers">
    @NonNull
    public static String getAmPm(@NonNull Calendar calendar)
    {
        // An empty result makes callers use 24h formatting.
        if(AppBase.instance == null)
            return "";

        try
        {
            if(!is24HourResolved && AppBase.instance != null)
            {
                // A failed lookup is logged and retried on the next call. Until then is24Hour
                // stays false, so AM/PM is shown.
                try
                {
                    is24Hour = DateFormat.is24HourFormat(AppBase.instance);
                    is24HourResolved = true;
                }
                catch(Exception e)
                {
                    Log.e("HTime", "is24HourFormat", e);
                }
            }

            if(is24Hour)
                return "";

            return calendar.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM";
        }
        catch(Exception e)
        {
            Log.e("HTime", "getAmPm", e);
            return "";
        }
    }

    @NonNull
    public static Calendar getCalendar()
    {
        Calendar calendar = (Calendar) calendarHolder.get();
        // Falls back to a fresh, unshared Calendar if this thread's slot holds null.
        return calendar != null ? calendar : Calendar.getInstance();
    }

    @NonNull
    public static DateFormatCache getDateFormatCache()
    {
        DateFormatCache cache = (DateFormatCache) dateFormatHolder.get();
        if(cache == null)
        {
            cache = new DateFormatCache();
            // Stored so later calls on this thread reuse the same formatters.
            dateFormatHolder.set(cache);
        }
        return cache;
    }

    /**
     * Format timestamp as date string.
     *
     * @param timeStamp {@link System#currentTimeMillis()} or file last modified timestamp
     * @param locale locale, use device default
     * @return formatted date
     */
    public static String formatDate(long timeStamp, Locale locale)
    {
        // The default zone is read on every call, so a zone change selects or creates a different
        // cached formatter.
        String formatted = getDateFormatCache().format(timeStamp, "d. MMMM yyyy", locale, TimeZone.getDefault());
        return SystemUtils.capitalizeWords(formatted, locale);
    }
    //</editor-fold>

    //<editor-fold desc="Current time">

    /**
     * Get current hour (0 - 23)
     *
     * @return current hour
     */
    public static int getCurrentHour()
    {
        long now = System.currentTimeMillis();
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(now);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get date as an integer key for comparing dates.
     *
     * @param timestamp UTC timestamp
     * @return date key in yyyyMMdd form
     */
    public static int getDateKey(long timestamp)
    {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timestamp);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Month 3 and day 7 give a key ending in 0307. Keys compare in date order.
        return calendar.get(Calendar.YEAR) * 10000 + month * 100 + day;
    }

    /**
     * Format timestamp in YYYY.MM.DD HH:mm:ss format, with AM/PM suffix when the device uses 12h format.
     *
     * @param timeStamp {@link System#currentTimeMillis()} or file last modified timestamp
     * @return date time string
     */
    public static String formatDateTime(long timeStamp)
    {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timeStamp);

        // getAmPm reads the calendar without moving it, so the fields below still match timeStamp.
        String amPm = getAmPm(calendar);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.HOUR is 0 to 11. Zero is shown as 12, so midnight and noon read 12 AM and 12
        // PM.
        int hour = amPm.isEmpty() ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR);
        if(!amPm.isEmpty() && hour == 0)
            hour = 12;

        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder(24);
        sb.append(year).append('.');
        appendTwoDigits(month, sb);
        sb.append('.');
        appendTwoDigits(day, sb);
        sb.append(' ');
        appendTwoDigits(hour, sb);
        sb.append(':');
        appendTwoDigits(minute, sb);
        sb.append(':');
        appendTwoDigits(second, sb);
        if(!amPm.isEmpty())
        {
            sb.append(' ');
            sb.append(amPm);
        }

        return sb.toString();
    }

    /**
     * Format duration.
     *
     * @param durationMillis duration in milliseconds
     * @return formatted duration string, like 2 d, 5 h
     */
    public static String formatDuration(long durationMillis)
    {
        // Zero and negative durations give "0 s". Inputs from 1 to 999 ms give an empty string,
        // because every unit is zero.
        if(durationMillis <= 0)
            return "0 s";

        // Example: 93,784,000 ms gives 93784 s, 1563 m and 26 h, which is "1 d, 2 h, 3 m, 4 s".
        long seconds = durationMillis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        hours = hours % 24;
        minutes = minutes % 60;
        seconds = seconds % 60;

        StringBuilder sb = new StringBuilder(32);
        if(days > 0)
            sb.append(days).append(" d");
        if(hours > 0)
        {
            if(sb.length() > 0)
                sb.append(", ");
            sb.append(hours).append(" h");
        }
        if(minutes > 0)
        {
            if(sb.length() > 0)
                sb.append(", ");
            sb.append(minutes).append(" m");
        }
        if(seconds > 0)
        {
            if(sb.length() > 0)
                sb.append(", ");
            sb.append(seconds).append(" s");
        }

        return sb.toString();
    }

    /**
     * Format timestamp as a time, in 24h format or in 12h format with AM/PM suffix.
     * This is only returning a time.
     *
     * @param timeStamp {@link System#currentTimeMillis()} or file last modified timestamp
     * @return time string, like 17:22 or 5:22 PM
     */
    public static String formatTime(long timeStamp)
    {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timeStamp);

        String amPm = getAmPm(calendar);

        int hour = amPm.isEmpty() ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR);
        if(!amPm.isEmpty() && hour == 0)
            hour = 12;

        int minute = calendar.get(Calendar.MINUTE);

        StringBuilder sb = new StringBuilder(12);
        // In 12h form the hour is not padded ("5:22 PM"). In 24h form it is ("07:05").
        if(!amPm.isEmpty())
            sb.append(hour);
        else
            appendTwoDigits(hour, sb);

        sb.append(':');
        appendTwoDigits(minute, sb);

        if(!amPm.isEmpty())
        {
            sb.append(' ');
            sb.append(amPm);
        }

        return sb.toString();
    }

    /**
     * Get current device clock time, in HH:mm:ss format, as string.
     *
     * @return clock time string, like 17:22:31
     */
    public static String getCurrentClock()
    {
        long now = System.currentTimeMillis();
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(now);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder(8);
        appendTwoDigits(hour, sb);
        sb.append(':');
        appendTwoDigits(minute, sb);
        sb.append(':');
        appendTwoDigits(second, sb);
        return sb.toString();
    }

    /**
     * Formats a timestamp into a human-relative date and time string.
     * <p>
     * For timestamps occurring today, tomorrow, or yesterday, it returns the relative label
     * followed by the formatted time. Later timestamps get the days label, earlier ones the date.
     * A year prefix is added when the timestamp is not in the current year.
     * </p>
     *
     * @param timestamp              The time to format in milliseconds
     * @param locale                 The locale used for date formatting rules
     * @param today                  Label for a timestamp that is today
     * @param tomorrow               Label for a timestamp that is tomorrow
     * @param yesterday              Label for a timestamp that was yesterday
     * @param formatWithDays         Label for a timestamp that will occur later than tomorrow, with {x} parameter to substitute with days
     * @return A string representing the date and time, or "-" if the input is zero or negative
     */
    public static String formatRelativeDate(long timestamp, @NonNull Locale locale, @NonNull String today, @NonNull String tomorrow, @NonNull String yesterday, @NonNull String formatWithDays)
    {
        // Zero and negative timestamps give "-".
        if(timestamp > 0)
        {
            final long oneDayMillis = 24 * 60 * 60 * 1000L;

            long now = System.currentTimeMillis();
            // Taken before the calendar is reused below.
            int todayKey = getDateKey(now);

            String prefix = "";
            Calendar calendar = getCalendar();
            calendar.setTimeInMillis(timestamp);
            // Read before the calendar is reset to now.
            int notificationYear = calendar.get(Calendar.YEAR);
            calendar = getCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int currentYear = calendar.get(Calendar.YEAR);
            if(currentYear != notificationYear)
                prefix = notificationYear + ", ";

            String day;

            // A timestamp is yesterday if adding 24h lands on today's key, and tomorrow if
            // subtracting 24h does.
            if(todayKey == getDateKey(timestamp))
                day = prefix + today;
            else if(todayKey == getDateKey(timestamp + oneDayMillis))
                day = prefix + yesterday;
            else if(todayKey == getDateKey(timestamp - oneDayMillis))
                day = prefix + tomorrow;
            else
            {
                // Division truncates toward zero. 3.5 days ahead gives 4, and 2.5 days ago gives
                // -1.
                long days = ((timestamp - now) / oneDayMillis) + 1;
                // Non-positive counts mean the past, which shows a weekday and date instead of a
                // days label.
                if(days > 0)
                    day = prefix + formatWithDays.replace("{x}", String.valueOf(days));
                else
                    return prefix + SystemUtils.capitalizeWords(getDateFormatCache().format(timestamp, "EEE, d MMM", locale, TimeZone.getDefault()), locale) + " " + formatTime(timestamp);
            }

            return day + " " + formatTime(timestamp);
        }
        else
            return "-";
    }
    //</editor-fold>
}
