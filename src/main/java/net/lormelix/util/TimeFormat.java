/*
 * Formats times, dates and durations for display and logs, mostly by building strings from
 * Calendar fields so the layout stays the same in every locale. The clock formatters get a
 * Calendar from getCalendar, set it to the given time and read its fields. getAmPm decides between
 * 12h and 24h, and callers switch layout on whether it returns an empty string. formatRelativeDate
 * combines getDateKey comparisons with formatTime to produce today, yesterday, tomorrow or
 * in-x-days labels.
 */
package net.lormelix.util;

import android.text.format.DateFormat;
import android.util.Log;

import androidx.work.a0;
import net.lormelix.db.NotificationStorageTask;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

//time helper
public abstract class TimeFormat
{
    public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    public static final ThreadLocalHolder calendarHolder = new ThreadLocalHolder(new NotificationStorageTask((byte)10), (byte)0);
    public static final ThreadLocalHolder dateFormatHolder = new ThreadLocalHolder(new NotificationStorageTask((byte)11), (byte)1);
    /**
     * Holds the device setting once is24HourChecked is true; until then it stays false.
     */
    public static boolean is24Hour;
    public static boolean is24HourChecked = false; //one time check for this device only, not likely to change

    //add two-digit value with leading zero if needed
    public static void appendTwoDigits(int value, StringBuilder sb)
    {
        // Values 0 to 9 get a leading zero, e.g. 7 gives 07 while 12 stays 12.
        if(value < 10)
            sb.append('0');
        sb.append(value);
    }

    //get "AM" or "PM" (capitalized), or "" if time in device setting is 24Hour format
    public static String getAmPm(Calendar cal)
    {
        // Returns empty when no AppBase instance exists, when the device uses 24h, or when
        // anything throws, so callers then produce 24h output.
        if(AppBase.instance != null)
        {
            try
            {
                if(!is24HourChecked && AppBase.instance != null)
                {
                    try
                    {
                        is24Hour = DateFormat.is24HourFormat(AppBase.instance);
                        // Marked checked only after success; if is24HourFormat throws, the next
                        // call retries and is24Hour keeps its old value, false unless set earlier,
                        // so AM/PM is shown meanwhile.
                        is24HourChecked = true;
                    }
                    catch(Exception e)
                    {
                        Log.e("HTime", "is24HourFormat", e);
                    }
                }

                // cal must already hold the time in question; hours 12 and up give PM, e.g. 12:30
                // is PM and 00:30 is AM.
                if(!is24Hour) //12h depends on system setting
                    return cal.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM";
            }
            catch(Exception e)
            {
                Log.e("HTime", "getAmPm", e);
            }
        }

        return "";
    }

    //get ThreadLocal calendar, to reduce overload
    public static Calendar getCalendar()
    {
        Calendar cal = (Calendar) calendarHolder.get();
        // If the holder yields nothing, a fresh Calendar is made on each call and not stored,
        // unlike getDateFormat, which stores its new instance.
        if(cal == null)
            cal = Calendar.getInstance();
        return cal;
    }

    //get ThreadLocal dateFormat
    public static DateFormatCache getDateFormat()
    {
        DateFormatCache f = (DateFormatCache) dateFormatHolder.get();
        if(f == null)
        {
            f = new DateFormatCache();
            dateFormatHolder.set(f);
        }
        return f;
    }

    //get formatted date like this: "1. January 2023" or "9. May 2023"
    public static String formatDate(long time, Locale locale)
    {
        return SystemUtils.capitalizeWords(getDateFormat().format(time, "d. MMMM yyyy", locale, TimeZone.getDefault()), locale);
    }

    //get current hour number in range 0-23 (24h format)
    public static int getCurrentHour()
    {
        final long now = System.currentTimeMillis();
        Calendar cal = getCalendar();
        cal.setTimeInMillis(now);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    //get a value to compare dates: yyyymmdd
    public static int getDateKey(long time)
    {
        Calendar cal = getCalendar();
        cal.setTimeInMillis(time);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1; e.g. 9 May 2023 gives 20230509, and later days
        // give larger keys, so keys compare in date order.
        return (year * 10000) + (month * 100) + day;
    }

    //get formatted date, time and 12h/24h like this: "2022.03.08 10:22:55 PM" or "2022.03.08 22:22:55" without locale for logs
    public static String formatDateTime(long timeMillis)
    {
        Calendar cal = getCalendar();
        cal.setTimeInMillis(timeMillis);
        String ampm = getAmPm(cal);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // In 12h mode Calendar.HOUR gives 0 for midnight and noon, which is shown as 12, e.g.
        // 00:15 becomes 12:15 AM.
        int hour = cal.get(ampm.isEmpty() ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if(!ampm.isEmpty() && hour == 0)
            hour = 12;
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder(24);
        sb.append(cal.get(Calendar.YEAR));
        sb.append('.');
        appendTwoDigits(month, sb);
        sb.append('.');
        appendTwoDigits(day, sb);
        sb.append(' ');
        appendTwoDigits(hour, sb);
        sb.append(':');
        appendTwoDigits(minutes, sb);
        sb.append(':');
        appendTwoDigits(seconds, sb);
        if(!ampm.isEmpty())
        {
            sb.append(' ');
            sb.append(ampm);
        }
        return sb.toString();
    }

    //format duration time to days, hours, minutes and seconds, like "10 d, 5 h, 25 m, 30 s"
    public static String formatDuration(long duration)
    {
        // Zero and negative durations give 0 s; a positive duration under one second gives an
        // empty string because every unit is zero.
        if(duration <= 0)
            return "0 s";

        // Each unit is first the total of the smaller one, then remainders are taken, e.g.
        // 90061000 ms gives 90061 s, 1501 m, 25 h and 1 d, then 1 h, 1 m and 1 s, formatted as 1
        // d, 1 h, 1 m, 1 s.
        long seconds = duration / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24L;

        hours = hours % 24L;
        minutes = minutes % 60L;
        seconds = seconds % 60L;

        StringBuilder sb = new StringBuilder(32);

        if(days > 0)
            sb.append(days).append(" d");

        // Zero units are skipped and a comma goes only between printed parts, e.g. 3600000 ms
        // gives just 1 h.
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

    //get formatted time, 12h or 24h depending on device setting
    public static String formatTime(long time)
    {
        Calendar cal = getCalendar();
        cal.setTimeInMillis(time);
        //build manually (Locale independent)
        String ampm = getAmPm(cal);
        // Same midnight and noon mapping as formatDateTime; e.g. 13:05 gives 1:05 PM in 12h and
        // 13:05 in 24h.
        int hour = cal.get(ampm.isEmpty() ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if(!ampm.isEmpty() && hour == 0)
            hour = 12;
        int minutes = cal.get(Calendar.MINUTE);
        StringBuilder sb = new StringBuilder(12);
        if(!ampm.isEmpty())
        {
            sb.append(hour); //no leading zero when am/pm
        }
        else
        {
            appendTwoDigits(hour, sb);
        }
        sb.append(':');
        appendTwoDigits(minutes, sb);
        if(!ampm.isEmpty())
        {
            sb.append(' ');
            sb.append(ampm);
        }
        return sb.toString();
    }

    //get current time HH:mm:ss (24h)
    public static String getCurrentTimeString()
    {
        // Always 24h with seconds, whatever the device setting, unlike formatTime.
        final long now = System.currentTimeMillis();
        Calendar cal = getCalendar();
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder(8);
        appendTwoDigits(hour, sb);
        sb.append(':');
        appendTwoDigits(minutes, sb);
        sb.append(':');
        appendTwoDigits(seconds, sb);
        return sb.toString();
    }

    //get formatted date in more user-friendly way, with the year prefixed when it is not the current year
    public static String formatRelativeDate(long date, Locale locale, String textToday, String textYesterday, String textTomorrow, String textXDays)
    {
        // Zero or negative dates print a dash.
        if(date > 0)
        {
            long nowMillis = System.currentTimeMillis();
            int nowKey = getDateKey(nowMillis);
            String dateStr;
            Calendar cal = getCalendar();
            cal.setTimeInMillis(date);
            // The year is read from cal before nowCal is set, because both come from getCalendar
            // and may be the same object; a year other than the current one is prefixed, e.g. 2022
            // followed by a comma.
            int year = cal.get(Calendar.YEAR);
            Calendar nowCal = getCalendar();
            nowCal.setTimeInMillis(System.currentTimeMillis());
            String prefixYear = nowCal.get(Calendar.YEAR) != year ? year + ", " : "";
            // Shifting date by a whole day tests the neighbours: if date plus one day falls on
            // today, date was yesterday; if minus one day does, it is tomorrow.
            if(nowKey == TimeFormat.getDateKey(date))
                dateStr = a0.q(prefixYear, textToday);
            else if(nowKey == TimeFormat.getDateKey(date + 86400000))
                dateStr = a0.q(prefixYear, textYesterday);
            else if(nowKey == TimeFormat.getDateKey(date - 86400000))
                dateStr = a0.q(prefixYear, textTomorrow);
            else //other days
            {
                // Division truncates toward zero, then adds 1; e.g. a date 2.5 days ahead gives 3,
                // while 3 days back gives -2, so past days take the weekday branch.
                long daysTo = ((date - nowMillis) / 86400000) + 1;
                // Past dates show a locale weekday and day, in English like Mon, 6 Mar, plus the
                // time, and return early with the same year prefix.
                if(daysTo <= 0)
                    return prefixYear + SystemUtils.capitalizeWords(getDateFormat().format(date, "EEE, d MMM", locale, TimeZone.getDefault()), locale) + " " + formatTime(date);
                else
                {
                    // The {x} marker in textXDays is replaced by the day count.
                    dateStr = prefixYear + textXDays.replace("{x}", String.valueOf(daysTo));
                }
            }
            // Each label from the other branches gets the formatTime output appended after a
            // space.
            return dateStr + " " + formatTime(date);
        }
        else
            return "-";
    }
}
