package net.lormelix.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Helper class for shared settings
 */
public class HSettings {
    private static final String TAG = "HSettings";
    /**
     * String values longer than this are cut in the log. Example: a 250-char value logs its first
     * 100 chars plus "... (len: 250)".
     */
    private static final int LOG_MAX_TXT = 100;
    /**
     * These exact keys and the prefixes below are hidden from getAll only; the typed getters still
     * read them.
     */
    private static final String[] GET_ALL_EXCLUDE = new String[]{"translations_text", "googleVendorList", "Cmp", "GVL", "option_hash", "non_IAB_vendor_hash"};
    private static final String[] GET_ALL_PREFIX_EXCLUDE = new String[]{"IABTCF_", "IABGPP_", "GDPR", "gvl_", "GBC", "ConfigCOP", "ConfigGBC", "ConfigADV", "portal_config", "portal_non_", "IABUS"};

    public static boolean contains(String key){
        return AppBase.getSettings().contains(key);
    }

    /**
     * Search and return key value or null if not exist. NOT recommended
     * @param key Key
     * @return Value or null if not exist
     */
    public static Object get(String key) {
        // Scans a full copy of all entries for each call. Null means the key is absent.
        Log.v(TAG, "get: " + key + " (by search)");
        Map<String, ?> map = AppBase.getSettings().getAll();
        for(Map.Entry<String, ?> entry : map.entrySet())
            if(entry.getKey().equals(key))
                return entry.getValue();
        return null;
    }

    /**
     * Return all shared preferences
     * @param log true to log every entry
     * @return Map
     */
    public static synchronized Map<String, ?> getAll(boolean log) {
        // Synchronized, so concurrent callers run the filtering one at a time. An empty or null
        // store yields a new empty map.
        Map<String, ?> map = AppBase.getSettings().getAll();
        if (map == null || map.isEmpty())
            return new HashMap<>(0);
        // SharedPreferences.getAll must not be modified, so entries are removed from a copy.
        map = new HashMap<>(map);
        for (String s : GET_ALL_EXCLUDE)
            map.remove(s);
        // Removal goes through the iterator; removing from the map inside a for-each would throw
        // ConcurrentModificationException. Null keys are kept.
        for (Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, ?> entry = iterator.next();
            String key = entry.getKey();
            if (key == null)
                continue;
            for (String s : GET_ALL_PREFIX_EXCLUDE) {
                if (key.startsWith(s)) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (log) {
            for (Map.Entry<String, ?> entry : map.entrySet())
                Log.v(TAG, "getAll, " + entry.getKey() + ": " + entry.getValue());
        }
        return map;
    }

    /**
     * Return key boolean
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static boolean getBoolean(String key, boolean defaultValue){
        return AppBase.getSettings().getBoolean(key, defaultValue);
    }

    /**
     * Return key integer
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static int getInt(String key, int defaultValue){
        return AppBase.getSettings().getInt(key, defaultValue);
    }

    /**
     * Return String key, which is a JSONArray converted list
     * @param key Key title
     * @param defaultValue Value if not exist
     * @return Value from PrefsDB, null if empty or if fail
     */
    public static List<Map<String, Object>> getListMap(String key, List<Map<String, Object>> defaultValue) {
        // "NONE" marks an absent key, so it gets defaultValue while stored empty values give null.
        // A stored literal "NONE" is treated as absent too.
        String def = getString(key, "NONE");
        if("NONE".equals(def))
            return defaultValue;
        // Blank, "null", "NULL", "{}" and "[]" all mean no list. "null" is what putString(key,
        // (Object) null) stores.
        if(TextUtils.isEmpty(def) || "null".equals(def) || "NULL".equals(def) || "{}".equals(def) || "[]".equals(def))
            return null;
        try {
            return (List<Map<String, Object>>) HJSON.fromJsonString(def);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getListMap: " + key, e);
        }
        return null;
    }

    /**
     * Return key long
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static long getLong(String key, long defaultValue){
        return AppBase.getSettings().getLong(key, defaultValue);
    }

    /**
     * Return String key, which is a JSONObject converted to String
     * @param key Key title
     * @param defaultValue Value if not exist
     * @return Value from PrefsDB, null if empty or if fail
     */
    public static Map<String, Object> getMap(String key, Map<String, Object> defaultValue){
        // Same rules as getListMap: absent gives defaultValue, while empty markers and parse
        // failures give null.
        String def = getString(key, "NONE");
        if("NONE".equals(def))
            return defaultValue;
        if(TextUtils.isEmpty(def) || "null".equals(def) || "NULL".equals(def) || "{}".equals(def) || "[]".equals(def))
            return null;
        try {
            return (Map<String, Object>) HJSON.fromJsonString(def);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getMap: " + key, e);
        }
        return null;
    }

    /**
     * Return String key
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static String getString(String key, String defaultValue){
        return AppBase.getSettings().getString(key, defaultValue);
    }

    /**
     * Return decrypted String value from encrypted String
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static String getStringSecure(String key, String defaultValue){
        SharedPreferences prefs = AppBase.getSettings();
        // A missing key returns defaultValue without attempting decryption.
        String valEnc = prefs.getString(key, null);
        if(valEnc == null)
            return defaultValue;
        String valDec = null;
        try {
            valDec = HKeyStore.decrypt(valEnc);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getStringSecure: " + key, e);
        }
        // Both a decryption exception and a null result fall back to defaultValue.
        if (valDec == null)
            return defaultValue;
        return valDec;
    }

    /**
     * Return key set as String Set
     * @param key Key title
     * @param defaultValue Value if not exist or if fail
     * @return Value from PrefsDB
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue){
        return AppBase.getSettings().getStringSet(key, defaultValue);
    }

    /**
     * Put String key with unknown object type
     * @param key Key
     * @param value Value
     */
    public static void put(String key, Object value){
        // Only String, Long, Integer and Boolean are stored. Null and other types such as Float or
        // Set are logged and dropped.
        if(value instanceof String){
            putString(key, (String)value);
        }else if(value instanceof Long){
            putLong(key, (Long)value);
        }else if(value instanceof Integer){
            putInt(key, (Integer) value);
        }else if(value instanceof Boolean){
            putBoolean(key, (Boolean)value);
        }else if(value == null){
            Log.w(TAG, "put, " + key + "=null, cancel");
        }else {
            Log.w(TAG, "put, " + key + "=" + value + ", unsupported type, cancel");
        }
    }

    /**
     * Put Boolean key to shared preferences
     * @param key Key
     * @param value Value
     */
    public static void putBoolean(String key, boolean value){
        Log.v(TAG, "putBoolean, " + key + ": " + value);
        // A null key is logged but never written.
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putBoolean(key, value);
        // apply updates memory at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Put Integer key to shared preferences
     * @param key Key
     * @param value Value
     */
    public static void putInt(String key, int value){
        Log.v(TAG, "putInt, " + key + ": " + value);
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Put list of maps to shared preferences as JSON. Error messages logged automatically
     * @param key Key
     * @param value Value
     */
    public static void putListMap(String key, List<Map<String, Object>> value){
        try {
            // If serialization fails, the error is reported and nothing is stored.
            putString(key, HJSON.toJSON(value).toString());
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "putListMap: " + key, e);
        }
    }

    /**
     * Put Long key to shared preferences
     * @param key Key
     * @param value Value
     */
    public static void putLong(String key, long value){
        Log.v(TAG, "putLong, " + key + ": " + value);
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Put Map of String objects to shared preferences as JSON. Error messages logged automatically
     * @param key Key
     * @param value Value
     */
    public static void putMap(String key, Map<String, Object> value){
        try {
            putString(key, HJSON.toJSON(value).toString());
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "putMap: " + key, e);
        }
    }

    /**
     * Put object key to shared preferences as String
     * @param key Key
     * @param value Value to convert to String
     */
    public static void putString(String key, Object value){
        // Concatenation turns null into the text "null", which getMap and getListMap read back as
        // null.
        putString(key, "" + value);
    }

    /**
     * Put String value key to shared preferences
     * @param key Key
     * @param value Value
     */
    public static void putString(String key, String value){
        // Values longer than LOG_MAX_TXT are truncated in the log only; the full value is stored.
        Log.v(TAG, new StringBuilder("putString, ").append(key).append(": ").append(value != null ? (value.length() > LOG_MAX_TXT ? value.substring(0, LOG_MAX_TXT) + "... (len: " + value.length() + ")" : value) : "null").toString());
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Saves an encrypted String to prefs
     * @param key Key title
     * @param value Value plain String to be encrypted
     */
    public static void putStringSecure(String key, String value){
        // Only the length is logged, never the plain value.
        Log.v(TAG, "putStringSecure, " + key + ": " + (value != null ? "(len: " + value.length() + ")" : "null"));
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        try {
            // If encryption throws, apply is skipped and the key keeps its old value.
            editor.putString(key, HKeyStore.encrypt(value));
            editor.apply();
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "putStringSecure: " + key, e);
        }
    }

    /**
     * Put String Set key to shared preferences
     * @param key Key
     * @param value Value
     */
    public static void putStringSet(String key, Set<String> value){
        Log.v(TAG, "putStringSet, " + key + ": " + value);
        if(key == null)
            return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Register on shared preference change listener
     * @param listener OnSharedPreferenceChangeListener
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        Log.v(TAG, "registerOnSharedPreferenceChangeListener: " + listener);
        // SharedPreferences keeps listeners weakly, so the caller must hold its own reference or
        // callbacks can stop.
        AppBase.getSettings().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Remove preference
     * @param key Key
     */
    public static void remove(String key){
        Log.v(TAG, "remove: " + key);
        // Unlike the put methods, there is no null-key check here.
        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Unregister on shared preference change listener
     * @param listener OnSharedPreferenceChangeListener
     */
    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: " + listener);
        AppBase.getSettings().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
