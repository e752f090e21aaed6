package net.lormelix.notiarch;

import android.os.Build;
import android.os.Parcel;
import android.widget.RemoteViews;

import java.util.List;
import java.util.function.Supplier;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

/**
 * Decodes the custom RemoteViews archived with a notification, off the UI thread. Views stored
 * under another build, or that can't be read back, are dropped from storage for good.
 */
public final class RemoteViewsLoadTask implements Supplier<Object> {
    public final DBDataItem item;

    public RemoteViewsLoadTask(DBDataItem item) {
        this.item = item;
    }

    @Override
    public Object get() {
        RemoteViews emptyViews = AdapterNotifications.emptyRemoteViews;
        int dataId = item.getDataId();
        RemoteViews cachedViews = AdapterNotifications.remoteViewsCache.get(dataId);
        if (cachedViews != null)
            return cachedViews == emptyViews ? null : cachedViews;
        byte[] bytes = item.getBytes("customView");
        if (bytes == null) {
            List<byte[]> rows = AdapterNotifications.notiDao.queryColumnAsType("SELECT customView FROM noti WHERE _id=" + dataId);
            bytes = rows.isEmpty() ? null : rows.get(0);
        }
        RemoteViews decodedViews = null;
        if (bytes != null && bytes.length > 0) {
            try {
                boolean valid = false;
                // header: magic marker followed by the build fingerprint the views were stored on
                if (bytes.length >= 16) {
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    try {
                        if (parcel.readInt() == -559038242)
                            valid = Build.FINGERPRINT.equals(parcel.readString());
                    } catch (Throwable ignored) {
                    }
                    parcel.recycle();
                }
                if (valid)
                    decodedViews = (RemoteViews) SystemUtils.unmarshalRemoteViews(bytes);
                if (decodedViews == null)
                    NotificationStorage.removeCustomView(dataId);
            } catch (Throwable decodeError) {
                decodedViews = null;
                Log.e("AdpNotifications", "decodeAndCacheRemoteViews: " + dataId, decodeError);
            }
        }
        AdapterNotifications.remoteViewsCache.put(dataId, decodedViews != null ? decodedViews : emptyViews);
        if (item.hasKey("customView"))
            item.put((byte[]) null, "customView");
        return decodedViews;
    }
}
