/*
 * Parcelable creator that rebuilds an SdkData from two strings read label first, then link, and
 * allocates typed arrays of it.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class PublisherLinkCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        Objects.requireNonNull(in);
        String read = in.readString();
        // A null string becomes empty, so neither value passed on is null; the read order must
        // match the write order.
        String customLabel = read == null ? "" : read;
        read = in.readString();
        String customLink = read == null ? "" : read;
        return new SdkData(customLabel, customLink);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SdkData[size];
    }
}
