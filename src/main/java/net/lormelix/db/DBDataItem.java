/*
 * Represents one record as an int id plus a nullable map of named values. Typed getters read the
 * map and convert through SystemUtils. When the map is null or lacks the key, they fall back to
 * 0, null, an empty string or a caller default. put creates the map on first use. Instances pass
 * between components as a Parcelable, written as the id and then the map, and are also
 * Serializable.
 */
package net.lormelix.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.lormelix.util.SystemUtils;
import net.lormelix.util.Log;

/**
 * Database data item, made of a dataId and a map of values.
 * <br><br><b>Thread safety:</b><br>
 * If data is null, put creates a new HashMap for it.<br>
 * Methods reading from the internal Map may throw ConcurrentModificationException when it is changed at the same time.<br>
 */
@SuppressWarnings("unused")
public class DBDataItem implements Parcelable, Serializable {

    /**
     * The Parcelable convention requires a public static CREATOR field to rebuild instances from a
     * parcel.
     */
    public static final Creator<DBDataItem> CREATOR = new DBDataItemCreator();

    @Nullable
    protected Map<String, Object> data;
    /**
     * Stays 0 unless it is set by the int constructor, the copy constructor or setId.
     */
    private int dataId;

    public DBDataItem(int dataId) {
        this.dataId = dataId;
    }

    public DBDataItem(@Nullable Map<String, Object> data) {
        // The map is kept as given, not copied, so later changes made by the caller show through
        // here.
        this.data = data;
    }

    @SuppressWarnings({"UnnecessaryThis", "ConstantConditions"})
    public DBDataItem(@Nullable DBDataItem src) {
        // The copy shares src's map, so a put on either item is seen by both; a null src gives an
        // empty item with id 0.
        data = src != null ? src.data : null;
        dataId = src != null ? src.dataId : 0;
    }

    public DBDataItem() {
    }

    /**
     * Gets value for given key in internal data map or null if map data is null or there is no such value.
     * @param key String
     * @return Object
     */
    @Nullable
    public final Object getObject(@NonNull String key) {
        return data == null ? null : data.get(key);
    }

    /**
     * Gets value for given key in internal data map.
     * @param key String
     * @return boolean
     */
    public final boolean getBoolean(@NonNull String key) {
        // True only for an int value of exactly 1; a missing key and a stored 2 both give false.
        return getInt(key) == 1;
    }

    /**
     * Gets value for given key in internal data map or null if map data is null or there is no such value.
     * @param key String
     * @return byte[]
     */
    @Nullable
    public final byte[] getBytes(@NonNull String key) {
        return data == null ? null : SystemUtils.asByteArray(data.get(key), null);
    }

    /**
     * Gets value for given key in internal data map or {@code 0} if map data is null or if there is no such value.
     * @param key String
     * @return int or {@code 0}
     */
    public final int getInt(@NonNull String key) {
        // SystemUtils.asInt takes the default first, unlike toLong, which takes it last.
        return data == null ? 0 : SystemUtils.asInt(0, data.get(key));
    }

    /**
     * Gets value for given key in internal data map.
     * @param key String
     * @return int
     */
    public final int getIntOrZero(@NonNull String key) {
        return data == null ? 0 : SystemUtils.asInt(0, data.get(key));
    }

    /**
     * Gets value for given key in internal data map if data is not null, if not, def is returned.
     * @param def long
     * @param key String
     * @return long or default
     */
    public final long getLongOrDefault(final long def, @NonNull String key) {
        // def is returned directly when the map is null and otherwise passed to toLong as its
        // fallback.
        return data == null ? def : SystemUtils.asLong(data.get(key), def);
    }

    /**
     * Gets value for given key in internal data map if data is not null, if not, or if there is no such value, {@code 0l} is returned.
     * @param key String
     * @return long or {@code 0l}
     */
    public final long getLong(final @NonNull String key) {
        return data == null ? 0 : SystemUtils.asLong(data.get(key), 0);
    }

    /**
     * Gets value from count key in data map.
     * @return Number
     */
    public final Number getCount() {
        // With a null map the literal 0 is boxed, so the result is an Integer; callers cannot
        // count on one particular Number subclass.
        return data == null ? 0 : SystemUtils.asNumber(data.get("count"), 0);
    }

    /**
     * Gets value for given key in internal data map.
     * @param key String
     * @return String
     */
    @Nullable
    public final String getString(@NonNull String key) {
        return data == null ? null : SystemUtils.asNonBlankString(data.get(key), null);
    }

    /**
     * Gets value for given key in internal data map.
     * @param key String
     * @return String
     */
    public final String getStringOrEmpty(@NonNull String key) {
        return data == null ? "" : SystemUtils.asStringOrEmpty(data.get(key));
    }

    /**
     * Gets dataId.
     * @return id
     */
    public final int getId() {
        return dataId;
    }

    /**
     * Checks if data is not null and has given key.
     * @param key String
     * @return boolean
     */
    public final boolean hasKey(String key) {
        // Tests presence, not value: a key stored with a null value still counts.
        return data != null && data.containsKey(key);
    }

    /**
     * Puts value in data map.<br>
     * If data is null new instance is created and it becomes non-null.<br>
     * Exceptions thrown by {@link Map#put} are logged.<br>
     * @param obj Object
     * @param key String
     */
    public final void put(@Nullable Object obj, @NonNull String key) {
        // Because the map is created lazily, an item built with the no-arg or int constructor gets
        // a HashMap on its first put.
        if(data == null)
            data = new HashMap<>();

        // If a map passed to the constructor rejects writes, for example an unmodifiable one
        // throwing UnsupportedOperationException, the error is logged and the value is dropped.
        try {
            data.put(key, obj);
        } catch (Exception e) {
            Log.e("DBDataItem", "set", e);
        }
    }

    /**
     * Sets dataId.
     * @param id new id
     */
    public final void setId(int id) {
        this.dataId = id;
    }

    /** Same as put, under the name most callers use. */
    public final void putObject(@Nullable Object obj, @NonNull String key) {
        put(obj, key);
    }

    public final int getDataId() {
        return dataId;
    }

    public final void setDataId(int id) {
        this.dataId = id;
    }

    @Override
    public final String toString() {
        return "ID: " + dataId + ", data: " + data;
    }

    /* Parcelable interface */

    @Override
    public int describeContents() {
        // No file descriptors are written, so no CONTENTS_FILE_DESCRIPTOR flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        // The id is written before the map, so a reader has to take them back in the same order.
        parcel.writeInt(dataId);
        parcel.writeMap(data);
    }
}
