/*
 * Acts as several unrelated callbacks, with the mode byte fixed at construction choosing the
 * behavior. transform turns a packed color int into one channel or component. get runs one
 * background job: filling the package cache, rebuilding and caching the main list, clearing memory
 * caches, scheduling workers, or returning log text. The success and failure listeners forward
 * messaging task results. One instance plays one role, so its mode must fit the interface it is
 * handed to; get in mode 3 creates a second instance with mode 5 to continue the trim.
 */
package net.lormelix.notiarch;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.fcm.FCM;

/**
 * Multi-purpose callback selected by mode: color channel extraction, background storage and
 * maintenance tasks, and FCM task listeners.
 */
public final class AppTaskRunner implements net.lormelix.util.async.AsyncSupplier, net.lormelix.util.chroma.colormode.ChannelTransform,
        OnSuccessListener, OnFailureListener {

    /**
     * Never changed after construction. Values 11 to 22 name transform branches, 24 to 26 name
     * onSuccess branches, and 0 to 5 and 9 name get jobs. Any other value falls to the default
     * branch of whichever switch reads it.
     */
    public final byte mode;

    public AppTaskRunner(byte b) {
        mode = b;
    }

    /**
     * Wraps any throwable, checked or not, in a RuntimeException so it can be thrown from code
     * that declares no checked exceptions; it never returns normally.
     */
    public static void rethrow(Throwable e) {
        throw new RuntimeException(e);
    }

    @Override
    public final int transform(int i) {
        // Results come from the Color channel helpers (0 to 255), from the colorToHsl array, or
        // from Color.colorToHSV with saturation and value scaled by 100. The int cast truncates
        // every fraction toward zero.
        switch (mode) {
            case 11:
                return Color.alpha(i);
            case 12:
                return Color.red(i);
            case 13:
                return Color.green(i);
            case 14:
                return Color.blue(i);
            case 15:
                // Component 0 of the colorToHsl array, with the fraction dropped.
                return (int) com.google.android.gms.measurement.internal.CmpCallback.colorToHsl(i)[0];
            case 16:
                // Saturation percentage: a second component of 0.25 gives 25.
                return (int) (com.google.android.gms.measurement.internal.CmpCallback.colorToHsl(i)[1] * 100.0f);
            case 17:
                return (int) (com.google.android.gms.measurement.internal.CmpCallback.colorToHsl(i)[2] * 100.0f);
            case 18:
                // colorToHSV fills a fresh array with hue in degrees from 0 to 360 and with
                // saturation and value as fractions from 0 to 1; a hue of 210.7 becomes 210.
                float[] hsv = new float[3];
                Color.colorToHSV(i, hsv);
                return (int) hsv[0];
            case 19:
                float[] hsv2 = new float[3];
                Color.colorToHSV(i, hsv2);
                // A saturation of 0.999 gives 99, not 100, because the cast truncates.
                return (int) (hsv2[1] * 100.0f);
            case 20:
                float[] hsv3 = new float[3];
                Color.colorToHSV(i, hsv3);
                return (int) (hsv3[2] * 100.0f);
            case 21:
                return Color.red(i);
            case 22:
                return Color.green(i);
            // Covers mode 23 and every unlisted value, including modes meant for the other
            // methods, so such an instance returns the blue channel.
            default:
                return Color.blue(i);
        }
    }

    @Override
    public final Object get() {
        // Runs the job chosen by mode; only mode 2, mode 9 and the default return data, and the
        // other jobs return null.
        byte b = mode;
        switch (b) {
            case 0:
                ConcurrentHashMap packages = NotificationStorage.packageCache;
                // Loads only once: a non-empty cache is left untouched and is never refreshed
                // here.
                if (packages.isEmpty()) {
                    net.lormelix.db.DbDataSource packageDao = NotificationStorage.packageDao;
                    ArrayList rows = packageDao.selectAll(null);
                    // If the full select recorded an error, a second read over only the non-blob
                    // columns is tried. It is kept only when it yields more rows, so a failure on
                    // blob data can still give a usable list.
                    if (packageDao.lastError.get() != null) {
                        ArrayList retryRows = packageDao.read(null, null, null, packageDao.getNonBlobColumns());
                        if (retryRows.size() > rows.size()) {
                            rows = retryRows;
                        }
                    }
                    // Rows are keyed by their data id before merging, and a duplicate id keeps the
                    // last row.
                    HashMap map = new HashMap();
                    rows.forEach(item -> map.put(((DBDataItem) item).getDataId(), item));
                    packages.putAll(map);
                    net.lormelix.util.Log.v("NotificationStorage", "getPackages, size: " + packages.size());
                }
                return null;
            case 1:
                NotificationStorage.readRealListMain();
                NotificationStorage.notifyStorageUpdated(0, "mainListCacheUpdated", 0L);
                return null;
            case 2: {
                net.lormelix.util.Log.v("NotificationStorage", "performReadRealListMain");
                HashMap counts = new HashMap<>();
                ArrayList ids = new ArrayList<>();
                net.lormelix.db.DbDataSource notiDao = NotificationStorage.notiDao;
                // Groups by package. In SQLite a bare column next to MAX takes its value from the
                // row holding the maximum, so _id is each package's newest row and c is its row
                // count.
                ArrayList groups = notiDao.query("SELECT id_package, _id, MAX(time) AS maxTime, COUNT(*) AS c FROM noti GROUP BY id_package",
                        null);
                // The first error seen is kept; a later query never overwrites it.
                Exception error;
                if (notiDao.lastError.get() != null) {
                    error = (Exception) notiDao.lastError.get();
                } else {
                    error = null;
                }
                int groupCount = groups.size();
                for (int i = 0; i < groupCount; i++) {
                    Map group = (Map) groups.get(i);
                    // asNumber and asInt fall back to 0. counts maps package id to row count, e.g.
                    // package 7 with 3 rows gives 7 -> 3.
                    ids.add(net.lormelix.util.SystemUtils.asNumber(group.get("_id"), Integer.valueOf(0)));
                    counts.put(net.lormelix.util.SystemUtils.asInt(0, group.get("id_package")), net.lormelix.util.SystemUtils.asInt(0, group.get("c")));
                }

                // read the newest row of every package
                ArrayList items = new ArrayList<>();
                if (!ids.isEmpty()) {
                    // Joins the select columns with commas, e.g. _id and time give "_id, time".
                    StringBuilder columns = new StringBuilder();
                    for (Iterator iterator = net.lormelix.notiarch.db.NotiTable.getSelectColumns().iterator(); iterator.hasNext(); ) {
                        columns.append((CharSequence) iterator.next());
                        if (iterator.hasNext()) {
                            columns.append((CharSequence) ", ");
                        }
                    }
                    // Ids are inlined as a VALUES list, e.g. ids 5 and 9 give IN(VALUES (5),(9)).
                    // Rows come back newest first, with ties broken by the higher _id.
                    items = NotificationStorage.notiDao.queryItems("SELECT " + columns + " FROM noti WHERE _id IN(VALUES ("
                            + TextUtils.join("),(", ids) + ")) ORDER BY time DESC, _id DESC", null);
                    if (error == null && NotificationStorage.notiDao.lastError.get() != null) {
                        error = (Exception) NotificationStorage.notiDao.lastError.get();
                    }
                }
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    DBDataItem item = (DBDataItem) items.get(i);
                    // Rows whose package id is 0 get no count; the others get their group's count
                    // stored under the key count.
                    if (item != null && item.getInt("id_package") != 0) {
                        int packageId = item.getInt("id_package");
                        if (counts.containsKey(packageId)) {
                            item.put(counts.get(packageId), "count");
                        }
                    }
                }
                // The cache file is written only when both queries succeeded, so a list read after
                // an error never replaces it; an empty list with no error is still written. The
                // items are returned either way.
                if (error == null) {
                    net.lormelix.util.Log.v("NotificationStorage", "saveCacheMain");
                    // isWriting is raised for the whole write. Write failures are caught inside
                    // the block, so the flag is lowered afterwards.
                    NotificationStorage.isWriting = true;
                    // serialize the list to the private cache file, locked on SystemUtils.class
                    synchronized (net.lormelix.util.SystemUtils.class) {
                        net.lormelix.util.Log.v("HFileSystem", "writeObjectToPrivateFile: NotificationStorage_cache_listMain.cache");
                        try {
                            File file = net.lormelix.util.AppBase.instance.getFileStreamPath("NotificationStorage_cache_listMain.cache");
                            // Mode 0 is private mode and replaces any existing file.
                            // try-with-resources closes the object stream and then the file
                            // stream, even when writing fails.
                            try (FileOutputStream stream = net.lormelix.util.AppBase.instance.openFileOutput("NotificationStorage_cache_listMain.cache", 0);
                                 ObjectOutputStream out = new ObjectOutputStream(stream)) {
                                out.writeObject(items);
                                out.flush();
                            }
                            if (file.exists()) {
                                net.lormelix.util.Log.v("HFileSystem", "writeObjectToPrivateFile: " + file + ", "
                                        + net.lormelix.util.SystemUtils.formatFileSize(file.length()));
                            }
                        } catch (Throwable e) {
                            // A write failure is logged and reported, not thrown, so the caller
                            // still gets the list.
                            net.lormelix.util.Log.exceptionLogAndSendToCrashService("HFileSystem", "writeObjectToPrivateFile: NotificationStorage_cache_listMain.cache", e);
                        }
                    }
                    NotificationStorage.isWriting = false;
                }
                return items;
            }
            case 3: {
                net.lormelix.util.Log.v("KilobytesBitmapCache", "clearAll");
                ArrayList caches = net.lormelix.util.cache.BitmapCache.instances;
                // Every cache is trimmed with -1 under the lock on the shared list. An exception
                // from one cache is logged without stopping the rest.
                synchronized (caches) {
                    int size = caches.size();
                    for (int i = 0; i < size; i++) {
                        net.lormelix.util.cache.BitmapCache cache = (net.lormelix.util.cache.BitmapCache) caches.get(i);
                        try {
                            cache.trimToSize(-1);
                        } catch (Exception e) {
                            net.lormelix.util.Log.e("KilobytesBitmapCache", "clearAll: " + cache.name, e);
                        }
                    }
                }
                synchronized (net.lormelix.util.ObjectCache.lock) {
                    net.lormelix.util.ObjectCache.items.clear();
                }
                // Hands a mode 5 instance to the task runner for the connection trim, then stores
                // the current time under app_trim_time.
                net.lormelix.util.async.TaskRunner.ensureAsyncResult("Backend, trimMemory", new AppTaskRunner((byte) 5));
                net.lormelix.util.SettingsUtils.putLong2(System.currentTimeMillis(), "app_trim_time");
                return null;
            }
            case 4:
                try {
                    // Schedules the four workers in order. Any throwable, including one from
                    // getInstance, is logged and the job still returns null; the inner catch
                    // covers a failure while logging.
                    androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(net.lormelix.util.AppBase.instance);
                    WorkerTryReconnect.schedule(workManager);
                    WorkerCheckLast.schedule(workManager);
                    WorkerCheckDB.schedule(workManager);
                    WorkerDuplicates.schedule(workManager);
                    return null;
                } catch (Throwable e) {
                    try {
                        net.lormelix.util.Log.e("App", "scheduleWorkersDelayed", e);
                        return null;
                    } catch (Throwable e2) {
                        net.lormelix.util.Log.e("AppBase", "onCreate, scheduleWorkersDelayed", e2);
                        return null;
                    }
                }
            case 5: {
                // close pooled connections that have no calls left (nothing when no client exists)
                net.lormelix.util.Backend.trimMemory();
                return null;
            }
            case 9:
                // Every unlisted mode, such as 6, reaches the default and returns the log text.
                return net.lormelix.util.Log.getDebugInfo();
            default:
                return net.lormelix.util.Log.getLogText();
        }
    }

    @Override
    public final void onFailure(Exception exc) {
        // Every mode sends failures to the same logger.
        FCM.logRegisterFailure(exc);
    }

    @Override
    public final void onSuccess(Object obj) {
        // A Void result can only be null; any other object makes this cast throw
        // ClassCastException before a branch runs.
        Void result = (Void) obj;
        switch (mode) {
            // Modes 24 to 26 update topic subscription state; any other mode only logs a
            // registration success.
            case 24:
                FCM.markDefaultTopicSubscribed(result);
                break;
            case 25:
                FCM.markDevTopicSubscribed(result);
                break;
            case 26:
                FCM.clearDevTopicSubscribed(result);
                break;
            default:
                FCM.logRegisterSuccess(result);
                break;
        }
    }

    /**
     * The first argument is ignored, so the object matches one built with the one-argument
     * constructor.
     */
    public AppTaskRunner(Object ignored, byte b) {
        mode = b;
    }
}
