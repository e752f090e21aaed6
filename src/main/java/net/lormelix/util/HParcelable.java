package net.lormelix.util;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

/**
 * Helper for using parcelable objects
 */
public class HParcelable {
    private static final String TAG = "HParcelable";
    /**
     * Marker written first by marshallSafe; isCompatible and unmarshallSafe reject data whose
     * first int differs.
     */
    private static final int MAGIC_NUMBER = 0xDEADC0DE;

    /**
     * Gets how much data will take a {@link RemoteViews} using marshallSafe
     * @param rv RemoteViews
     * @return int
     */
    public static int getRemoteViewsSizeInBytes(RemoteViews rv) {
        if(rv == null)
            return 0;

        // The size includes the marker and fingerprint header, not just the views. Null input or a
        // failed write gives 0.
        byte[] d = marshallSafe(rv);
        if(d == null)
            return 0;
        return d.length;
    }

    /**
     * Checks if data starts with MAGIC_NUMBER and the current build fingerprint
     * @param data byte[] Data to check
     * @return boolean
     */
    public static boolean isCompatible(byte[] data) {
        // Data under 16 bytes is rejected without reading it.
        if(data == null || data.length < 16)
            return false;

        Parcel p = Parcel.obtain();
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);

        try {
            int i = p.readInt();
            if(i != MAGIC_NUMBER)
                return false;

            // Data written on another build is treated as incompatible, even if the marker
            // matches.
            String s = p.readString();
            return (s != null && s.equals(Build.FINGERPRINT));

        } catch (Throwable ignore) {
        } finally {
            p.recycle();
        }
        return false;
    }

    /**
     * Marshalls parcelable into a byte[] array
     * @param parcelable {@link Parcelable}
     * @return byte[]
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel p = Parcel.obtain();
        // No header is written, so unmarshallSafe and isCompatible reject this output.
        parcelable.writeToParcel(p, 0);
        byte[] data = p.marshall();
        p.recycle();
        return data;
    }

    /**
     * Same as {@link #marshall(Parcelable)}, but includes {@link Build#FINGERPRINT} and a MAGIC_NUMBER to check on unmarshalling
     */
    public static byte[] marshallSafe(Parcelable parcelable) {
        if(parcelable == null)
            return null;

        byte[] data = null;
        Parcel p = Parcel.obtain();
        try {
            // This write order (marker, fingerprint, object) must match the read order in
            // isCompatible and unmarshallSafe.
            p.writeInt(MAGIC_NUMBER);
            p.writeString(Build.FINGERPRINT);
            parcelable.writeToParcel(p, 0);
            data = p.marshall();
        } catch (Throwable t) {
            Log.e(TAG, "marshallSafe", t);
        } finally {
            p.recycle();
        }

        return data;
    }


    /**
     * Unmarshalls data and create a {@link Parcel} object which can read it
     * @param data Data to be unmarshalled
     * @return Parcel
     */
    public static Parcel unmarshall(byte[] data) {
        Parcel p = Parcel.obtain();
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);
        return p;
    }

    /**
     * Gets a parcelable object from unmarshalled data
     * @param data byte[] Data from where to create a parcelable object
     * @param creator A creator for the parcelable object
     * @param <T> Type
     * @return T
     */
    public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        if(data == null)
            return null;

        Parcel p = unmarshall(data);
        T t = null;

        int available = p.dataAvail();
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. Larger data is logged as corrupted and
        // yields null.
        if(available < 0 || available > (5 * 1024 * 1024)) {
            Log.e(TAG, "unmarshall, availableBytes: " + available + ", corrupted data");
            p.recycle();
            return null;
        }

        try {
            t = creator.createFromParcel(p);
        } catch (Throwable t2) {
            Log.e(TAG, "unmarshall error", t2);
        } finally {
            p.recycle();
        }
        return t;
    }

    /**
     * Same as {@link #unmarshall(byte[], Parcelable.Creator)}, but checks MAGIC_NUMBER and Build's fingerprint.
     */
    public static <T> T unmarshallSafe(byte[] data, Parcelable.Creator<T> creator) {
        if(data == null || data.length < 16)
            return null;

        Parcel p = Parcel.obtain();
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);

        T t = null;
        try {
            int i = p.readInt();
            if(i != MAGIC_NUMBER)
                return null;

            String s = p.readString();
            if(s == null || !s.equals(Build.FINGERPRINT))
                return null;

            // The creator reads just after the header, at the position marshallSafe wrote the
            // object.
            t = creator.createFromParcel(p);
        } catch (Throwable t2) {
            Log.e(TAG, "unmarshallSafe", t2);
        } finally {
            p.recycle();
        }

        return t;
    }

}
