/*
 * Converts between org.json trees and plain Java collections in both directions. fromJson recurses
 * through arrayToList and objectToMap. It turns JSONObject.NULL into null, arrays into Lists and
 * objects into HashMaps, and leaves other values as they are. fromJsonString and loadJSONFromFile
 * parse text first and pass the result to fromJson. toJSON goes the other way: Maps become
 * JSONObjects and Iterables become JSONArrays, while non-finite numbers, null and the string "NaN"
 * become JSONObject.NULL.
 */
package net.lormelix.util;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper methods for working with JSON.
 */
@Keep
public class HJSON {
    public static final String TAG = "HJSON";

    /**
     * Each element goes through fromJson, so nested arrays and objects are converted depth first,
     * and index order is kept.
     */
    public static List<Object> arrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            value = fromJson(value);
            list.add(value);
        }
        return list;
    }

    public static Object fromJson(Object json) throws JSONException {
        // An identity check is enough because JSONObject.NULL is one shared sentinel, so a JSON
        // null becomes a Java null inside lists and maps.
        if (json == JSONObject.NULL) {
            return null;
        } else if(json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if(array.length() == 0)
                return new ArrayList<>();

            return arrayToList(array);
        } else if(json instanceof JSONObject) {
            return objectToMap((JSONObject) json);
        } else {
            // Strings, numbers and booleans pass through unchanged.
            return json;
        }
    }

    public static Object fromJsonString(String jsonString) throws JSONException {
        // Null or empty input returns null without parsing; otherwise nextValue reads one
        // top-level value, which may be an object, an array or a scalar.
        if(TextUtils.isEmpty(jsonString))
            return null;

        return fromJson(new JSONTokener(jsonString).nextValue());
    }

    public static Object loadJSONFromFile(File file) {
        try (FileInputStream is = new FileInputStream(file)) {

            // The buffer is sized from available() and filled by one read call; the text must hold
            // a JSON object, since the JSONObject constructor throws on a top-level array.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");

            return fromJson(new JSONObject(json));
        }catch (Exception e) {
            // Any failure, such as a missing file or malformed JSON, is logged and reported
            // through Log; a null return therefore means the file could not be read or parsed.
            Log.exceptionLogAndSendToCrashService(TAG, "loadJSONFromFile: " + file, e);
            return null;
        }
    }

    public static Map<String, Object> objectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        // Keys come from an untyped iterator and are cast to String; values recurse through
        // fromJson, and the HashMap does not keep JSON key order.
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            value = fromJson(value);

            map.put(key, value);
        }
        return map;
    }

    /**
     * Convert Map and Collection to JSON object.
     * @param object Universal object (Iterable, Map or a value).
     * @return JSON.
     * @throws JSONException If map can not be converted.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map<?,?> map = (Map) object;
            for (Object key : map.keySet())
                json.put(key.toString(), toJSON(map.get(key)));

            return json;
        } else if (object instanceof Iterable) {
            JSONArray array = new JSONArray();
            Iterable<?> collection = (Iterable<?>) object;
            for (Object value : collection)
                array.put(toJSON(value));

            return array;
        } else if (object instanceof Number) {
            Number number = (Number) object;
            // NaN and infinite values become JSONObject.NULL; for example, 1.0/0 gives a JSON null
            // instead of a number that JSON cannot represent.
            if (Double.isNaN(number.doubleValue()) ||  Double.isInfinite(number.doubleValue()))
                return JSONObject.NULL;
            else
                return object;
        } else if (object != null && !"NaN".equals(object)) {
            return object;
        } else {
            return JSONObject.NULL;
        }
    }
}
