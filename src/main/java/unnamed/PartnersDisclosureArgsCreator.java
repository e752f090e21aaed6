/*
 * Parcelable creator that rebuilds PartnersDisclosureArgs from a parcel, throwing on a null
 * parcel, and allocates typed arrays for Android's parcel framework.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PartnersDisclosureArgsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        parcel.getClass();
        return new PartnersDisclosureArgs(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PartnersDisclosureArgs[i];
    }
}
