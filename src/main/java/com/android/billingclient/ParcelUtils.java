/*
 * Static helpers for nullable parcel values. A leading int flag tells whether a Bundle follows,
 * and an interface is written as its binder, or as a null binder when absent.
 */
package com.android.billingclient;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelUtils {
    public static final int NULL_FLAG = 0;

    static {
        ParcelUtils.class.getClassLoader();
    }

    public static Parcelable readNullableParcelable(Parcel parcel) {
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        // A flag of 0 (NULL_FLAG) reads back as null; any other value means a Bundle follows.
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    public static void writeNullableBinder(Parcel parcel, IInterface iInterface) {
        if (iInterface == null) {
            parcel.writeStrongBinder(null);
        } else {
            parcel.writeStrongBinder(iInterface.asBinder());
        }
    }
}
