package net.lormelix.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import java.util.Objects;

public class HCollection {

    /**
     * Create string array from two arrays.
     * @param arr1 first array
     * @param arr2 second array
     * @return merged array
     */
    public static String[] concatArrays(final String[] arr1, final String[] arr2)
    {
        // Both null gives null; if only one is null, that same other array is returned, not a
        // copy.
        if(arr1 == null && arr2 == null)
            return null;
        if(arr1 == null)
            return arr2;
        if(arr2 == null)
            return arr1;
        // Example: ["a"] and ["b","c"] give ["a","b","c"].
        String[] result = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, result, 0, arr1.length);
        System.arraycopy(arr2, 0, result, arr1.length, arr2.length);
        return result;
    }

    /**
     * Check if at least one object in the list1 have some object in the list2.
     * @param list1 list of objects
     * @param list2 other list of same object for compare
     * @return true if have at least one object in the list1 match to object in the list2
     */
    public static <T> boolean atLeastOneValueMatch(final Collection<T> list1, final Collection<T> list2){
        // On equal sizes list1 becomes the set. Hashing the smaller side keeps the set small, and
        // lookups stay constant-time.
        Collection<T> shortList = list1.size() <= list2.size() ? list1 : list2; //the shorter one goes to the set
        Collection<T> longList = list1.size() <= list2.size() ? list2 : list1;
        HashSet<T> shortSet = new HashSet<>(shortList); //create HashSet for more optimized search

        for (T object : longList) {
            if (shortSet.contains(object))
                return true;
        }

        return false;
    }

    /**
     * Deep merge two Maps, the result is put into the first map.
     * @param map first map, result
     * @param inserted map for insert to first
     */
    public static void deepMergeMaps(Map<String, Object> map, Map<String, Object> inserted) {
        if (map == null) map = new HashMap<>();

        for (Map.Entry<String, Object> entry : inserted.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (map.containsKey(key)) {
                Object mapValue = map.get(key);
                // Equal values are left as they are.
                if (Objects.equals(mapValue, value))
                    continue;
                // Nested maps are merged recursively into the existing inner map. Collections are
                // appended with duplicates kept, so the existing collection must accept addAll.
                // Example: {"a":[1]} plus {"a":[2]} gives {"a":[1,2]}; {"a":1} plus {"a":"x"}
                // gives {"a":"x"}.
                if (mapValue instanceof Map && value instanceof Map) {
                    deepMergeMaps((Map<String, Object>) mapValue, (Map<String, Object>) value);
                } else if (mapValue instanceof Collection && value instanceof Collection) {
                    Collection<Object> collectionInMap = (Collection<Object>) mapValue;
                    collectionInMap.addAll((Collection<Object>) value);
                } else {
                    map.put(key, value); // override value from inserted map
                }
            } else {
                map.put(key, value);
            }
        }
    }

    /**
     * Map to Bundle maker, nested maps become nested bundles, unsupported value types are skipped.
     * @param map map
     * @return bundle for use
     */
    public static Bundle mapToBundle(Map<String, ?> map) {
        Bundle bundle = new Bundle();
        // A null or empty map gives an empty Bundle.
        if (map != null && !map.isEmpty()) {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                // Null values and types not listed below, such as Float or List, are skipped
                // without notice.
                if (value instanceof Map) {
                    //noinspection unchecked
                    bundle.putBundle(key, mapToBundle((Map<String, ?>) value));
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                }
            }
        }
        return bundle;
    }
}
