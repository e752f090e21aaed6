/*
 * Rebuilds a DBDataItem from a Parcel by reading its constructor int and then its data map; the
 * writing side must write them in the same order.
 */
package net.lormelix.db;

import android.os.Parcel;
import android.os.Parcelable;

public final class DBDataItemCreator implements Parcelable.Creator {
    public final Object createFromParcel(final Parcel parcel) {
        final DBDataItem obj = new DBDataItem(parcel.readInt());
        obj.data = parcel.readHashMap(Object.class.getClassLoader());
        return obj;
    }

    public final Object[] newArray(final int i) {
        return new DBDataItem[i];
    }
}
