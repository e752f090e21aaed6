package net.lormelix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.timepicker.MaterialTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.lormelix.notiarch.R;

import unnamed.DatePickerListener;
import unnamed.Strings;
import unnamed.Texts;
import unnamed.TimePickerListener;
import unnamed.c60;
import unnamed.dg2;
import unnamed.hd1;
import unnamed.i12;
import unnamed.r82;
import unnamed.vo;
import unnamed.wo;
import unnamed.x91;

/**
 * Help methods for time and date functions
 */
public class HTime {
    private static final String TAG = "HTime";
    private static boolean isMiuiReaded = false;
    private static boolean isMiui = false;

    public interface DatePickerResult {
        void onResult(long ymdMs);
    }

    public interface TimePickerResult {
        void onResult(int hour, int minute);
    }

    public static void notifyDatePicked(DatePickerResult res, Long ms) {
        onDatePicked(res, ms);
    }

    public static void notifyTimePicked(TimePickerResult res, MaterialTimePicker picker, View v) {
        onTimePicked(res, picker, v);
    }

    //===== Time help functions
    /**
     * Get UNIX time since 1970 in seconds
     * @return current time in seconds
     */
    public static int currentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Opens a non-blocking date picker dialog. Calls {onDatePicked} with the picked date as Long
     * @param initialMs initial day, default is today
     */
    public static void datePicker(final FragmentActivity activity, CharSequence title, long initialMs, final DatePickerResult res) {
        i12 sds = new i12();
        Long initialDateMs = null;
        // A value of 0 means nothing is preselected, and the month is then chosen by the block
        // below.
        if(initialMs != 0)
            initialDateMs = initialMs;

        vo ccBuilder = new vo();
        ccBuilder.a = vo.f;
        ccBuilder.b = vo.g;
        ccBuilder.e = new c60(Long.MIN_VALUE);
        wo cc = ccBuilder.a();

        hd1 maximum = cc.b;
        hd1 openAt = cc.a;

        if(initialDateMs != null)
            sds.a = dg2.a(initialDateMs);

        // month to open: the selected day, else today if allowed, else the first allowed month
        if (cc.d == null) {
            hd1 firstMonth;
            if(sds.a().isEmpty()
                    || (firstMonth = hd1.c((Long) sds.a().iterator().next())).a(openAt) < 0
                    || firstMonth.a(maximum) > 0) {
                firstMonth = new hd1(dg2.f());
                if (firstMonth.a(openAt) >= 0 && firstMonth.a(maximum) <= 0)
                    openAt = firstMonth;
            }
            else {
                openAt = firstMonth;
            }
            cc.d = openAt;
        }

        x91 dialog = new x91<>();
        // Each key must match the one the dialog reads from its arguments. A renamed key is
        // silently not found.
        Bundle args = new Bundle();
        args.putInt("OVERRIDE_THEME_RES_ID", 0);
        args.putParcelable("DATE_SELECTOR_KEY", sds);
        args.putParcelable("CALENDAR_CONSTRAINTS_KEY", cc);
        args.putParcelable("DAY_VIEW_DECORATOR_KEY", null);
        args.putInt("TITLE_TEXT_RES_ID_KEY", R.string.mtrl_picker_date_header_title);
        args.putCharSequence("TITLE_TEXT_KEY", title);
        args.putInt("INPUT_MODE_KEY", 0);
        args.putInt("POSITIVE_BUTTON_TEXT_RES_ID_KEY", 0);
        args.putCharSequence("POSITIVE_BUTTON_TEXT_KEY", null);
        args.putInt("POSITIVE_BUTTON_CONTENT_DESCRIPTION_RES_ID_KEY", 0);
        args.putCharSequence("POSITIVE_BUTTON_CONTENT_DESCRIPTION_KEY", null);
        args.putInt("NEGATIVE_BUTTON_TEXT_RES_ID_KEY", 0);
        args.putCharSequence("NEGATIVE_BUTTON_TEXT_KEY", null);
        args.putInt("NEGATIVE_BUTTON_CONTENT_DESCRIPTION_RES_ID_KEY", 0);
        args.putCharSequence("NEGATIVE_BUTTON_CONTENT_DESCRIPTION_KEY", null);
        dialog.setArguments(args);
        // The listener is added after show(). It stays in effect because it runs only once the
        // user confirms.
        dialog.show(activity.getSupportFragmentManager(), "date_picker");

        DatePickerListener positiveDatePickerListener = new DatePickerListener(res);
        dialog.a.add(positiveDatePickerListener);
    }

    public static String getAmPm(long ms) {
        String ampm = "";
        if(AppBase.getAppContext() != null) {
            try {
                if (!DateFormat.is24HourFormat(AppBase.getAppContext())) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(ms);
                    // The cutoff is 12:00. From noon onward is "PM", and before noon is "AM".
                    ampm = cal.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM";
                }
            }
            catch (Exception e) {
                net.lormelix.util.Log.e(TAG, "getAmPm", e);
            }
        }
        return ampm;
    }

    /**
     * Get text of the next planned alarm
     * @param locale locale
     * @return text or null if no planned alarm
     */
    public static String getNextAlarm(Locale locale) {
        // The device check runs once per process, and the result is cached in the two static
        // flags.
        if(!isMiuiReaded) {
            isMiui = HDevice.isMiui();
            isMiuiReaded = true;
        }
        // On this path the setting's value is returned as-is, which may be null. Only an exception
        // falls through to the AlarmManager lookup below.
        if(isMiui) {
            try {
                Log.v(TAG, "getNextAlarm, Miui detected, do hack");
                return Settings.System.getString(AppBase.getAppContext().getContentResolver(), "next_alarm_clock_formatted");
            } catch (Exception e) {
                Log.e(TAG, "getNextAlarm, Miui read exception: " + e.getMessage());
            }
        }
        AlarmManager manager = (AlarmManager) AppBase.getAppContext().getSystemService(Context.ALARM_SERVICE);
        if(manager != null) {
            AlarmManager.AlarmClockInfo alarmClockInfo = manager.getNextAlarmClock();
            if(alarmClockInfo != null) {
                long alarmTimestamp = alarmClockInfo.getTriggerTime();

                //checking for Samsung creator
                try {
                    PendingIntent pendingIntent = alarmClockInfo.getShowIntent();
                    String creatorPackage = pendingIntent.getCreatorPackage();
                    // Only when the alarm's show intent was created by one of these two clock
                    // packages is the trigger time replaced. It becomes the alerttime of the first
                    // active row the provider returns.
                    if ("com.sec.android.app.clockpackage".equals(creatorPackage) || "com.samsung.sec.android.clockpackage".equals(creatorPackage)) {
                        Log.v(TAG, "getNextAlarm, Samsung creator detected, do hack");
                        Uri uri = Uri.parse("content://com.samsung.sec.android.clockpackage/alarm");
                        String[] column = {"active", "alerttime", "alarmtime", "dailybrief"};
                        // The sort string carries the LIMIT clause, so only the top row is
                        // expected.
                        Cursor cursor = AppBase.getAppContext().getContentResolver().query(uri, column, "active > ?", new String[]{"0"}, "alerttime ASC, active ASC LIMIT 1");
                        if (cursor != null && cursor.moveToFirst()) {
                            int idx = cursor.getColumnIndex("alerttime");
                            if (idx > -1)
                                alarmTimestamp = cursor.getLong(idx);
                        }
                        if (cursor != null)
                            cursor.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getNextAlarm, Samsung read exception: " + e.getMessage());
                }

                SimpleDateFormat alarmDayFormat = new SimpleDateFormat("EEE", locale);
                String alarmDate = alarmDayFormat.format(new Date(alarmTimestamp));
                // Only the first character of the short weekday name is upper-cased.
                alarmDate = alarmDate.substring(0, 1).toUpperCase() + alarmDate.substring(1);
                return Strings.withSeparator(alarmDate, ", ")
                        .append(ms2textHm(alarmTimestamp))
                        .toString();
            }
        }
        // Returned when there is no AlarmManager or no alarm clock is scheduled.
        return null;
    }

    /**
     * Convert hhmm to text
     * @param hhmm time in format: hhmm, e.g. 2330
     * @return text, e.g. "23:30"
     */
    public static String hhmm2Text(int hhmm) {
        // 2330 gives hh 23 and mm 30. 905 gives "09:05".
        int hh = hhmm / 100;
        int mm = hhmm - (hh * 100);
        return (hh > 9 ? hh : Strings.leftPad(hh, "0")) + ":" + (mm > 9 ? mm : Strings.leftPad(mm, "0"));
    }

    /**
     * Convert hhmm to milliseconds
     * @param hhmm time in format: hhmm, e.g. 2330
     * @return milliseconds
     */
    public static long hhmm2ms(int hhmm) {
        int hh = hhmm / 100;
        int mm = hhmm - (hh * 100);
        // This is an offset from midnight, not a date. 2330 gives (23*3600 + 30*60)*1000 =
        // 84,600,000.
        return (hh * 60 * 60 + mm * 60) * 1000;
    }

    private static void onDatePicked(DatePickerResult res, Long ms) {
        // A null result callback or a null picked date is ignored.
        if (res != null && ms != null)
            res.onResult(ms);
    }

    //when time is picked in the picker
    private static void onTimePicked(TimePickerResult res, MaterialTimePicker picker, View v) {
        if (res != null) {
            // The hour is reduced modulo 24, so callers always get 0–23.
            r82 mod = picker.v;
            res.onResult(mod.b % 24, mod.c);
        }
    }

    /**
     * Convert milliseconds to text date
     * @param ms milliseconds
     * @param locale locale
     * @return text
     */
    public static String ms2DateText(long ms, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat("d. MMMM yyyy", locale);
        return ucFirstLetters(sdf.format(new Date(ms)));
    }

    /**
     * Convert milliseconds to text
     * @param ms milliseconds
     * @param locale locale
     * @return text
     */
    public static String ms2Day(long ms, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", locale);
        return ucFirstLetters(sdf.format(new Date(ms)));
    }

    //get current year
    public static int ms2Y() {
        return ms2Y(System.currentTimeMillis());
    }

    //returns year from milliseconds
    public static int ms2Y(long ms) {
        // The year is taken in the default time zone, so near New Year it can differ from UTC.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);

        return cal.get(Calendar.YEAR);
    }

    /**
     * Convert number of milliseconds to number of YearMonthDay (yyyyMMdd). e.g. 20160229
     * @return number of YearMonthDay
     */
    public static int ms2Ymd() {
        return ms2Ymd(System.currentTimeMillis());
    }

    /**
     * Convert number of milliseconds to number of YearMonthDay (yyyyMMdd). e.g. 20160229
     * @param ms milliseconds
     * @return number of YearMonthDay
     */
    public static int ms2Ymd(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // 2016-02-29 gives "20160229", which still fits an int.
        String dateYmd = "" + cal.get(Calendar.YEAR) + ((month > 9 ? month : Strings.leftPad(month, "0"))) + ((day > 9 ? day : Strings.leftPad(day, "0")));
        return Integer.parseInt(dateYmd);
    }

    /**
     * Convert number of milliseconds to number of YearMonthDayHourMinute in format (yyyyMMddhhmm). e.g. 201602291015
     * @return number of YearMonthDayHourMinute
     */
    public static long ms2YmdHi() {
        return ms2YmdHi(System.currentTimeMillis());
    }

    /**
     * Convert number of milliseconds to number of YearMonthDayHourMinute in format (yyyyMMddhhmm). e.g. 201602291015
     * @param ms milliseconds
     * @return number of YearMonthDayHourMinute
     */
    public static long ms2YmdHi(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Fixed-width yyyyMMddHHmm, e.g. 201602291015. Twelve digits need a long.
        String dateYmd = "" + cal.get(Calendar.YEAR) + ((month > 9 ? month : Strings.leftPad(month, "0"))) + ((day > 9 ? day : Strings.leftPad(day, "0")))
                + ((hour > 9 ? hour : Strings.leftPad(hour, "0"))) + ((min > 9 ? min : Strings.leftPad(min,"0")));
        return Long.parseLong(dateYmd);
    }

    /**
     * Convert number of milliseconds to number of YearMonthDayHourMinuteSecond in format (yyyyMMddhhmmss). e.g. 20160229101530
     * @return number of YearMonthDayHourMinuteSecond
     */
    public static long ms2YmdHis() {
        return ms2YmdHis(System.currentTimeMillis());
    }

    /**
     * Convert number of milliseconds to number of YearMonthDayHourMinuteSecond in format (yyyyMMddhhmmss). e.g. 20160229101530
     * @param ms milliseconds
     * @return number of YearMonthDayHourMinuteSecond
     */
    public static long ms2YmdHis(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // Every field after the year is padded to two digits, so the number has a fixed width and
        // sorts chronologically. 2016-02-29 10:15:30 gives 20160229101530, which needs a long.
        String dateYmd = "" + cal.get(Calendar.YEAR) + ((month > 9 ? month : Strings.leftPad(month, "0"))) + ((day > 9 ? day : Strings.leftPad(day, "0")))
                + ((hour > 9 ? hour : Strings.leftPad(hour, "0"))) + ((min > 9 ? min : Strings.leftPad(min,"0"))) + ((sec > 9 ? sec : Strings.leftPad(sec,"0")));
        return Long.parseLong(dateYmd);
    }

    /**
     * Convert number of milliseconds to text for folder name. Format: yyyy-MM-dd_hh-mm-ss
     * @return folder name string
     */
    public static String ms2YmdHisForPath() {
        return ms2YmdHisForPath(System.currentTimeMillis());
    }

    /**
     * Convert number of milliseconds to text for folder name. Format: yyyy-MM-dd_hh-mm-ss
     * @param ms milliseconds
     * @return folder name string
     */
    public static String ms2YmdHisForPath(long ms) {
        String text = "" + ms2YmdHis(ms);
        // This relies on ms2YmdHis returning exactly 14 digits, which holds only for four-digit
        // years. 20160229101530 becomes "2016-02-29_10-15-30".
        return text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6, 8) + "_"
                + text.substring(8, 10) + "-" + text.substring(10, 12) + "-" + text.substring(12, 14);
    }

    /**
     * Get current date/time to String
     * @return date/time string in format: yyyy.MM.dd hh:mm:ss
     */
    public static String ms2YmdHisText() {
        return ms2YmdHisText(System.currentTimeMillis());
    }

    /**
     * Get date/time to String
     * @param ms milliseconds
     * @return date/time string in format: yyyy.MM.dd hh:mm:ss
     */
    public static String ms2YmdHisText(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        String ampm = getAmPm(ms);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // getAmPm returns an empty string for 24-hour devices, when there is no app context, or
        // when the check throws, so that case uses HOUR_OF_DAY. Otherwise HOUR is used, which
        // reads 0 for both midnight and noon.
        int hour = cal.get("".equals(ampm) ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // Calendar.HOUR gives 0 at 12 o'clock, so it is shown as 12. For example, 00:30 prints as
        // 12:30:00 AM and 12:15 prints as 12:15:00 PM.
        if(!"".equals(ampm) && hour == 0)
            hour = 12;
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder();
        sb.append(cal.get(Calendar.YEAR)).append(".")
                .append(month > 9 ? month : Strings.leftPad(month, "0")).append(".")
                .append(day > 9 ? day : Strings.leftPad(day, "0")).append(" ")
                .append(hour > 9 ? hour : Strings.leftPad(hour, "0")).append(":")
                .append(min > 9 ? min : Strings.leftPad(min,"0")).append(":")
                .append(sec > 9 ? sec : Strings.leftPad(sec,"0"))
                .append("".equals(ampm) ? "" : Texts.concat(" ", ampm));
        return sb.toString();
    }

    public static String ms2YmdHisText(String ms) {
        long convertedMs = 0;
        try {
            // Unparsable input falls back to 0, the epoch formatted in the default time zone.
            convertedMs = Long.parseLong(ms);
        }
        catch (Exception e) {
            Log.e(TAG, "ms2YmdHisText, parseLong Exception: " + e.getMessage());
        }
        return ms2YmdHisText(convertedMs);
    }

    /**
     * Convert number of milliseconds to text in GMT
     * @param ms milliseconds
     * @return text in format: date, dd-mm-yyyy HH:mm:ss zzz
     */
    public static String ms2gmt(long ms) {
        Date date = new Date();
        date.setTime(ms);
        // The English locale keeps the day and month names the same on every device. For example,
        // 0 gives "Thu, 01-Jan-1970 00:00:00 GMT".
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", java.util.Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    public static String ms2mediumDateTime(long ms, Locale locale) {
        Date date = new Date(ms);
        SimpleDateFormat sdf = new SimpleDateFormat("d. MMM yyyy", locale);
        // The time part uses the default locale and SHORT style, not the locale argument.
        java.text.DateFormat timeInstance = java.text.DateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        String dateString = sdf.format(date) +" - "+ timeInstance.format(date);
        // Capitalisation applies to the whole string, so month names written in lower case get an
        // upper-case first letter.
        return ucFirstLetters(dateString);
    }

    /**
     * Convert milliseconds to long date text
     * @param ms milliseconds
     * @return text date, e.g. 25 February 2013
     */
    public static String ms2text(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);

        return DateFormat.getLongDateFormat(AppBase.getAppContext()).format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Convert milliseconds to short date text
     * @param ms milliseconds
     * @return short date text, e.g. Wed, 27. Feb.
     */
    public static String ms2textDm(long ms, Locale locale) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", locale);
        return sdf.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Convert milliseconds to time text
     * @param ms milliseconds
     * @return time text, e.g. 11:14
     */
    public static String ms2textHm(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        boolean is24h = DateFormat.is24HourFormat(AppBase.getAppContext());
        // Uses the device's 24-hour setting directly, not getAmPm, so no AM/PM suffix is ever
        // added here. 21:05 prints as "9:05" on a 12-hour device.
        int hour = cal.get(is24h ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if(!is24h && hour == 0)
            hour = 12;
        int min = cal.get(Calendar.MINUTE);

        return (hour > 9 || !is24h ? hour : Strings.leftPad(hour, "0")) + ":" + (min > 9 ? min : Strings.leftPad(min,"0"));
    }

    /**
     * Convert milliseconds to time text with AM/PM
     * @param ms milliseconds
     * @return time text, e.g. 11:14 PM
     */
    public static String ms2textHmAmPm(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        String ampm = getAmPm(ms);
        // Same rule as ms2YmdHisText: an empty ampm means 24-hour, read with HOUR_OF_DAY.
        // Otherwise the 0 from Calendar.HOUR is later shown as 12.
        int hour = cal.get("".equals(ampm) ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if(!"".equals(ampm) && hour == 0)
            hour = 12;
        int min = cal.get(Calendar.MINUTE);

        // In 12-hour mode the hour is not zero-padded, so 9:05 PM prints as "9:05 PM". In 24-hour
        // mode the same time prints as "21:05" and 09:05 as "09:05".
        return (hour > 9 || !"".equals(ampm) ? hour : Strings.leftPad(hour, "0")) + ":" + (min > 9 ? min : Strings.leftPad(min,"0"))
                + ("".equals(ampm) ? "" : Texts.concat(" ", ampm));
    }

    /**
     * Get time description string. For example "1 day", "Yesterday", "Tomorrow", "In 3 days"
     * @param ms timestamp in ms
     * @param locale locale
     * @param textToday string name is "today"
     * @param textTomorrow string name is "tomorrow"
     * @param textYesterday string name is "yesterday"
     * @return string time description or short date format
     */
    public static String ms2when(long ms, Locale locale, String textToday, String textTomorrow, String textYesterday, String textInXDays, String textForNotActivatedYet) {
        // Zero or negative timestamps are shown as "-".
        if(ms > 0) {
            long todayMs = System.currentTimeMillis();
            int todayYmd = ms2Ymd(todayMs);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ms);
            int alarmYear = cal.get(Calendar.YEAR);
            String alarmYearText = "";
            // The year is prefixed only when it differs from the current year, e.g. "2015, ".
            if(HTime.ms2Y() != alarmYear)
                alarmYearText = alarmYear + ", ";

            String when;
            // Days are compared as yyyyMMdd numbers in the default time zone. Shifting ms by one
            // day and matching today means ms was yesterday, and the opposite shift means
            // tomorrow.
            if (todayYmd == HTime.ms2Ymd(ms))
                when = Strings.join(alarmYearText, textToday);
            else if (todayYmd == HTime.ms2Ymd(ms + TimeUnit.DAYS.toMillis(1)))
                when = Strings.join(alarmYearText, textYesterday);
            else if (todayYmd == HTime.ms2Ymd(ms - TimeUnit.DAYS.toMillis(1)))
                when = Strings.join(alarmYearText, textTomorrow);
            else {
                // Integer division truncates toward zero before the +1. Something 2.5 days ahead
                // gives 2 + 1 = 3 days, and 3.2 days back gives -3 + 1 = -2, which takes the date
                // branch.
                long daysDiff = Long.valueOf((ms - todayMs) / 86400000L) + 1;
                // Past days beyond yesterday return the short date plus time right away and skip
                // the separator join below.
                if (daysDiff <= 0)
                    return Texts.builder(alarmYearText)
                            .append(HTime.ms2textDm(ms, locale))
                            .append(" ")
                            .append(HTime.ms2textHmAmPm(ms))
                            .toString();
                else
                    when = Texts.builder(alarmYearText)
                            .append(textInXDays.replace("{x}", "" + daysDiff))
                            .toString();
            }
            return Strings.withSeparator(when, " ") //day only
                    .append(HTime.ms2textHmAmPm(ms))
                    .toString();
        }
        else
            return "-";
    }

    /**
     * Convert number of seconds to number of YearMonthDay (yyyyMMdd). e.g. 20160229
     * @param seconds number of seconds
     * @return number of YearMonthDay
     */
    public static int s2Ymd(int seconds) {
        // Multiplying as long avoids int overflow. 2,000,000,000 seconds times 1000 exceeds the
        // int range.
        return ms2Ymd((long) seconds * 1000);
    }

    /**
     * Convert number of seconds to number of YearMonthDayHourMinuteSecond (yyyyMMddhhmmss). e.g. 20160229101530
     * @param seconds number of seconds
     * @return number of YearMonthDayHourMinuteSecond
     */
    public static long s2YmdHis(int seconds) {
        return ms2YmdHis((long) seconds * 1000);
    }

    /**
     * Convert number of seconds to string date/time
     * @param seconds number of seconds
     * @return date/time string in format: yyyy.MM.dd hh:mm:ss
     */
    public static String s2YmdHisText(int seconds) {
        return ms2YmdHisText(seconds * 1000L);
    }

    /**
     * Convert number of seconds to string date/time
     * @param sec number of seconds
     * @return date/time string in format: yyyy.MM.dd hh:mm:ss
     */
    public static String s2YmdHisText(String sec) {
        long ms = 0;
        try {
            // Input outside the int range fails to parse and falls back to 0, the epoch in the
            // local zone.
            ms = Integer.parseInt(sec) * 1000L;
        }
        catch (Exception e) {
            Log.e(TAG, "s2YmdHisText, parseLong Exception: " + e.getMessage());
        }
        return ms2YmdHisText(ms);
    }

    /**
     * Convert number of seconds to long date text
     * @param seconds number of seconds
     * @return text date, e.g. 25 February 2013
     */
    public static String s2text(int seconds) {
        return ms2text((long) seconds * 1000);
    }

    /**
     * Returns "today"/"yesterday" or long date, e.g. 22. March 2013
     * @param seconds number of seconds
     * @return today/yesterday/long date text
     */
    public static String s2text(int seconds, String Today, String Yesterday) {
        int today = ms2Ymd();
        // Compares calendar days. If adding one day to the timestamp lands on today, the timestamp
        // was yesterday.
        if(today == ms2Ymd((long) seconds * 1000))
            return Today;
        else if(today == ms2Ymd((long) seconds * 1000 + TimeUnit.DAYS.toMillis(1)))
            return Yesterday;
        else
            return s2text(seconds);
    }

    /**
     * Convert number of seconds to time text
     * @param seconds number of seconds
     * @return time text, e.g. 11:14
     */
    public static String s2textHm(int seconds) {
        return ms2textHm((long) seconds * 1000);
    }

    /**
     * Convert numbers of seconds to time text with AM/PM
     * @param seconds number of seconds
     * @return time text, e.g. 11:14 PM
     */
    public static String s2textHmAmPm(int seconds) {
        return ms2textHmAmPm((long) seconds * 1000);
    }

    public static String s2textHmAmPm(String seconds) {
        int convertedSeconds = 0;
        try {
            // Unparsable input falls back to 0 seconds.
            convertedSeconds = Integer.parseInt(seconds);
        }
        catch (Exception e) {
            Log.e(TAG, "s2textHmAmPm, parseLong Exception: " + e.getMessage());
        }
        return s2textHmAmPm(convertedSeconds);
    }

    /**
     * Opens a non-blocking time picker dialog. Calls {onTimePicked} with result hour and minute
     * @param activity activity
     * @param title title string
     * @param hour hour
     * @param minute minute
     * @param res (nullable) result callback
     */
    public static void timePicker(final FragmentActivity activity, CharSequence title, int hour, int minute, final TimePickerResult res) {
        boolean is24h = DateFormat.is24HourFormat(AppBase.getAppContext());
        // The picker format follows the device's 24-hour setting.
        final r82 timeModel = new r82(is24h ? 1 : 0);
        timeModel.d(0);
        timeModel.e = 0;
        timeModel.b = 0;
        timeModel.e = hour >= 12 ? 1 : 0;
        timeModel.b = hour;
        timeModel.d(minute);

        MaterialTimePicker dialog = new MaterialTimePicker();
        Bundle args = new Bundle();
        args.putParcelable("TIME_PICKER_TIME_MODEL", timeModel);
        args.putInt("TIME_PICKER_INPUT_MODE", 0);
        args.putInt("TIME_PICKER_TITLE_RES", 0);
        // With a null title the key is left out, not stored as null.
        if(title != null)
            args.putCharSequence("TIME_PICKER_TITLE_TEXT", title);
        args.putInt("TIME_PICKER_POSITIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_NEGATIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_OVERRIDE_THEME_RES_ID", 0);
        dialog.setArguments(args);

        dialog.show(activity.getSupportFragmentManager(), "time_picker");
        //When time picked, onTimePicked() will be called in listener
        TimePickerListener listener = new TimePickerListener(1, res, dialog);
        dialog.a.add(listener);
    }

    /**
     * Convert first letter of every word to uppercase
     * @param str input text
     * @return converted text
     */
    public static String ucFirstLetters(String str) {
        // Null input returns null.
        if (str == null) return null;
        boolean prevWasWhiteSp = true;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // A letter is capitalised only at the start of the string or after whitespace. "29.
            // februar" becomes "29. Februar", but "mon-tue" becomes "Mon-tue".
            if (Character.isLetter(chars[i])) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * Convert number of YearMonthDay (yyyyMMdd) to number of milliseconds
     * @param ymd input number of YearMonthDay
     * @return ms number of milliseconds
     */
    public static long ymd2ms(int ymd) {
        Calendar cal = Calendar.getInstance();
        // 20160229 gives year 2016, month 2 and day 29. Calendar months start at 0, hence month -
        // 1 below.
        int year = ymd / 10000;
        int month = (ymd - (year * 10000)) / 100;
        int day = ymd - (year * 10000) - (month * 100);
        // Sets the start of that day in the default time zone, to the millisecond.
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Convert number of YearMonthDay to date text
     * @param ymd input number of YearMonthDay (yyyyMMdd). e.g. 20160229
     * @return output date text e.g. 29 February 2016
     */
    public static String ymd2text(int ymd) {
        if(ymd > 0) {
            int year = ymd / 10000;
            int month = (ymd - (year * 10000)) / 100;
            int day = ymd - (year * 10000) - (month * 100);

            Calendar cal = Calendar.getInstance();
            // Calendar is lenient by default, so an out-of-range day such as 20160232 rolls into
            // the next month.
            cal.set(year, month - 1, day);
            return DateFormat.getLongDateFormat(AppBase.getAppContext()).format(new Date(cal.getTimeInMillis()));
        }
        else
            return "-";
    }

    /**
     * Get number of YearMonthDay (yyyyMMdd) from int
     * @param year 4-year
     * @param month 1-12 month
     * @param day 1-31 day
     * @return number of YearMonthDay
     */
    public static int ymd2ymd(int year, int month, int day) {
        // No range check: (2016, 2, 29) gives 20160229, and bad parts simply add up.
        return (year * 10000) + (month * 100) + day;
    }
}
