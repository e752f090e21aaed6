/*
 * Formats millisecond timestamps with SimpleDateFormat instances that are reused from a
 * three-level map keyed by pattern, then locale, then time zone id. format creates and stores any
 * missing level on first use, so each pattern, locale and zone combination builds its formatter
 * only once.
 */
package net.lormelix.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatCache
{
    public final HashMap<String, HashMap<Locale, HashMap<String, SimpleDateFormat>>> cache = new HashMap<>();

    public String format(long timestamp, String pattern, Locale locale, TimeZone timeZone)
    {
        String timeZoneId = timeZone.getID();

        HashMap<Locale, HashMap<String, SimpleDateFormat>> patternMap = cache.get(pattern);
        if(patternMap == null)
        {
            patternMap = new HashMap<>();
            cache.put(pattern, patternMap);
        }

        HashMap<String, SimpleDateFormat> localeMap = patternMap.get(locale);
        if(localeMap == null)
        {
            localeMap = new HashMap<>();
            patternMap.put(locale, localeMap);
        }

        SimpleDateFormat format = localeMap.get(timeZoneId);
        if(format == null)
        {
            format = new SimpleDateFormat(pattern, locale);
            format.setTimeZone(timeZone);
            // The formatter keeps the zone set on first creation, so a later call with another
            // TimeZone object of the same id reuses it.
            localeMap.put(timeZoneId, format);
        }

        return format.format(timestamp);
    }
}
