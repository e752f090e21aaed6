/*
 * Holds one database row as an integer id plus a name-to-value map, and passes it between Android
 * components through a Parcel. The map is created lazily by set, and get returns null while it is
 * absent.
 */
package net.lormelix.util.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.lormelix.util.Log;

/**
 * Data item.
 * Generic entity needed for database data sources.
 */
@Keep
public class DBDataItem implements Parcelable, Serializable{
    private static final String TAG = "DBDataItem";

    protected Map<String, Object> data;
    /**
     * Zero unless set; exists counts only positive ids as stored rows, so ids 0 and -1 both give
     * false.
     */
    private int dataId;

    public DBDataItem(){
    }

    public DBDataItem(int id){
        this.dataId = id;
    }

    public DBDataItem(Map<String, Object> data){
        this.data = data;
    }

    public DBDataItem(DBDataItem item){
        // Shares the source's map instead of copying it, so a later set on either item shows in
        // both; a null source leaves the map null and the id 0.
        this.data = item != null ? item.getData() : null;
        this.dataId = item != null ? item.getId() : 0;
    }

    public static final Creator<DBDataItem> CREATOR = new Creator<DBDataItem>() {
        @Override
        public DBDataItem createFromParcel(Parcel in) {
            // Reads the id before the map, matching the order writeToParcel writes them.
            DBDataItem item = new DBDataItem(in.readInt());
            item.setData(in.readHashMap(HashMap.class.getClassLoader()));
            return item;
        }

        @Override
        public DBDataItem[] newArray(int size) {
            return new DBDataItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id){
        this.dataId = id;
    }

    public int getId(){
        return dataId;
    }

    public void set(String name, Object value){
        if(data == null)
            data = new HashMap<>();

        try{
            data.put(name, value);
        }catch (Exception e){
            Log.exceptionLogAndSendToCrashService(TAG, "set", e);
        }
    }

    public Object get(String name){
        if(data == null)
            return null;
        else
            return data.get(name);
    }

    public boolean exists(){
        return dataId > 0;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public String toString() {
        return "ID: " + dataId + ", data: " + data;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i){
        parcel.writeInt(this.dataId);
        parcel.writeMap(this.data);
    }
}
