/*
 * Client-side Binder proxy for the Custom Tabs service. Each call writes the interface token and
 * its arguments into a pooled Parcel and sends a synchronous transaction through remote. It then
 * rethrows any exception the service reported and reads an int reply as the boolean result. remote
 * must be set before any call, because nothing here assigns it.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public final class CustomTabsServiceProxy implements CustomTabsServiceApi {
    public IBinder remote;

    public final boolean warmup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            // warmup sends a flags value of 0 after the token.
            data.writeLong(0L);
            // Transaction codes and argument order must match what the service side reads, or it
            // will decode the wrong values.
            this.remote.transact(2, data, reply, 0);
            // Throws if the service reported an exception, before the result int is read.
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            // Both parcels return to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final boolean mayLaunchUrl(androidx.browser.customtabs.d callback, Uri url, Bundle extras, ArrayList otherLikelyBundles) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            data.writeStrongBinder(callback);
            // A 1/0 presence marker precedes the Uri so the receiver knows whether a Uri follows.
            if (url != null) {
                data.writeInt(1);
                url.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            // extras is always marked present and written directly, so callers must pass a
            // non-null Bundle.
            data.writeInt(1);
            extras.writeToParcel(data, 0);
            data.writeTypedList(otherLikelyBundles);
            remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean newSession(androidx.browser.customtabs.d callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            data.writeStrongBinder(callback);
            remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean validateRelationship(androidx.browser.customtabs.d callback, int relation, Uri originAsUri, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
            data.writeStrongBinder(callback);
            // The relation int goes before the origin marker, matching the order the service
            // reads.
            data.writeInt(relation);
            if (originAsUri != null) {
                data.writeInt(1);
                originAsUri.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            // As in mayLaunchUrl, extras must not be null.
            data.writeInt(1);
            extras.writeToParcel(data, 0);
            remote.transact(9, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
