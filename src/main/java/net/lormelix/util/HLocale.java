package net.lormelix.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

import unnamed.AppLocaleList;
import unnamed.LocaleStorage;
import unnamed.PlatformLocaleHelper;
import unnamed.PlatformLocales;

public class HLocale {
    private static final String TAG = "HLocale";

    /**
     * Apply language (app language activated for Activity UI only).
     *
     * @param act    Activity to apply language to (app language activated for current Activity UI only)
     * @param locale locale to apply
     */
    public static void applyLocale(Activity act, Locale locale) {
        // Also changes the process-wide default Locale, which affects formatting everywhere, not
        // just this Activity.
        Locale.setDefault(locale);
        Resources resources = act.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Cache map of read locales lists, by resource id.
     */
    private static Map<Integer, List<Locale>> localesCache = null;

    /**
     * Get Locales from app xml resource file, from "name" attributes of "locale" tags
     * @param localesResId resource, like R.xml.locales_config
     * @return list of locales
     */
    public static List<Locale> getLocales(final int localesResId) {
        // One entry per resource id, kept for the process lifetime. An empty list left by a parse
        // failure is cached too.
        if (localesCache == null)
            localesCache = new HashMap<>();
        if (localesCache.containsKey(localesResId))
            return localesCache.get(localesResId);

        List<Locale> result = new ArrayList<>();
        try {
            final XmlResourceParser parser = AppBase.getAppContext().getResources().getXml(localesResId);
            try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "locale".equalsIgnoreCase(parser.getName())) {
                    final int size = parser.getAttributeCount();
                    if (size > 0) {
                        for (int i=0; i < size; i++) {
                            final String attrName = parser.getAttributeName(i);
                            if ("name".equalsIgnoreCase(attrName)) {
                                final String buf = parser.getAttributeValue(i);
                                // Parsed as a language tag. Example: "en-US" gives
                                // Locale("en","US"); "fr" gives Locale("fr","").
                                result.add(Locale.forLanguageTag(buf));
                                // Only the first "name" attribute of each tag is read.
                                break;
                            }
                        }
                    }
                }
            }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getLocales", e);
        }
        localesCache.put(localesResId, result);
        return result;
    }

    /**
     * Compose all needed data for locale picker ready to use in UI.
     * @param localesResId resource contains locales config
     * @return locales and names
     */
    public static Map<String, Object> getLocalesAndSelection(final int localesResId) {
        Locale selected = getSelectedLocale();
        Map<String, Object> result = new HashMap<>();

        // Works on a copy of the cached list, so the fallback added below does not stay in the
        // cache for this resource id.
        List<Locale> locales = new ArrayList<>(getLocales(localesResId));
        if(locales.isEmpty() && selected!=null)// if cannot detect locales list, fallback to selected locale
            locales.add(selected);

        String[] names = new String[locales.size()];
        int selectedIndex = -1;
        String selectedName = null;
        int j = -1;
        for (Locale locale : locales) {
            String value = locale.getDisplayName(locale);
            // Capitalises only the first character, e.g. "español" becomes "Español".
            value = value.substring(0, 1).toUpperCase() + value.substring(1);
            names[++j] = value;
            // Compared by language tag, ignoring case. selectedIndex stays -1 and selectedName
            // null when nothing matches.
            if(selected != null && locale.toLanguageTag().equalsIgnoreCase(selected.toLanguageTag())) {
                selectedIndex = j;
                selectedName = locale.getDisplayName(locale);
                selectedName = selectedName.substring(0, 1).toUpperCase() + selectedName.substring(1);
            }
        }

        // These keys are what UI code reads from the map.
        result.put("locales", locales);
        result.put("names", names);
        result.put("selectedIndex", selectedIndex);
        result.put("selectedLocale", selected);
        result.put("selectedName", selectedName);
        return result;
    }

    /**
     * Get application resources object for specified locale, use it for load localize resources in correct locale (without change current activity language).
     *
     * @param locale locale to get local resources for (from default resources).
     * @return resources
     */
    public static Resources getLocalizedResources(Locale locale) {
        Resources resources = AppBase.getAppContext().getResources();
        Configuration originalConfig = resources.getConfiguration();
        // Works on a copy, so the app's shared configuration is not modified.
        Configuration config = new Configuration(originalConfig);
        config.setLocale(locale);

        Context localizedContext = AppBase.getAppContext().createConfigurationContext(config);
        return localizedContext.getResources();
    }

    /**
     * Get application localized string for specified locale, shortcut for getLocalizedResources(locale).getString(resId).
     *
     * @param resId string id to get local string for.
     * @param locale locale to get local strings for.
     * @return localized string.
     */
    public static String getLocalizedString(int resId, Locale locale) {
        try {
            // Returns null on failure, for example an unknown resource id.
            return getLocalizedResources(locale).getString(resId);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getLocalizedString", e);
            return null;
        }
    }

    /**
     * Get application localized string array for specified locale, shortcut for getLocalizedResources(locale).getStringArray(resId).
     *
     * @param resId string array id to get local array for.
     * @param locale locale to get local string array for.
     * @return localized string array.
     */
    public static String[] getLocalizedStringArray(int resId, Locale locale) {
        try {
            return getLocalizedResources(locale).getStringArray(resId);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getLocalizedStringArray", e);
            return null;
        }
    }

    /**
     * Locale selected for the application, first of the app locales, not what is returned by Locale.getDefault
     * @return selected Locale or default
     */
    public static Locale getSelectedLocale() {
        return getSelectedLocale(true);
    }

    public static Locale getSelectedLocale(boolean fallbackToDefault) {
        AppLocaleList appLocaleList;
        // API 33+ reads the platform per-app locales; older versions use the locales cached in
        // LocaleStorage.
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeList = LocaleStorage.getPlatformLocales();
            if (localeList != null) {
                LocaleList loacloactual = PlatformLocaleHelper.getLocaleList(localeList);
                appLocaleList = new AppLocaleList(new PlatformLocales(loacloactual));
            } else {
                appLocaleList = AppLocaleList.EMPTY;
            }
        } else {
            appLocaleList = LocaleStorage.cachedLocales;
            if (appLocaleList == null) appLocaleList = AppLocaleList.EMPTY;
        }
        // Only the first locale counts. With none, the result is the JVM default or null,
        // depending on fallbackToDefault.
        if (!appLocaleList.locales.isEmpty()) {
            Locale selectedLocale = appLocaleList.locales.get(0);
            if(selectedLocale != null)
                return selectedLocale;
        }
        if(fallbackToDefault)
            return Locale.getDefault();
        else
            return null;
    }

    /**
     * Locale to string.
     * @param locale locale for convert
     * @return string like "en,UK"
     */
    public static String localeToString(Locale locale) {
        // Example: Locale("en","GB") gives "en,GB". A locale without a country gives "en,", which
        // stringToLocale turns back into Locale("en","").
        return locale.getLanguage() + "," + locale.getCountry();
    }
    /**
     * String to locale.
     * @param localeAsString locale as string like "en,UK"
     * @return locale
     */
    public static Locale stringToLocale(String localeAsString) {
        // An empty string has no tokens and gives null.
        StringTokenizer st = new StringTokenizer(localeAsString, ",");
        String language = st.hasMoreTokens() ? (String) st.nextElement() : null;
        if (language == null)
            return null;
        String country = st.hasMoreTokens() ? (String) st.nextElement() : null;
        if (country == null) country = "";
        return new Locale(language, country);
    }

    public static void recreateLocale(Locale locale) {
        if(locale != null) {
            String langTag = locale.toLanguageTag();
            Log.v(TAG, "recreateLocale: " + langTag);
            // Storing an empty list on null makes getSelectedLocale fall back to the default
            // locale.
            LocaleStorage.setLocales(AppLocaleList.forLanguageTags(langTag));
        } else {
            Log.v(TAG, "recreateLocale: null (default)");
            LocaleStorage.setLocales(AppLocaleList.EMPTY);
        }
    }
}
