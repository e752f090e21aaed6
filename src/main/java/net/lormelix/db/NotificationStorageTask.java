/*
 * Runs one of several notification-storage and maintenance jobs, picked by the taskType byte,
 * whenever get is called. Some jobs build another instance with a different type and run it
 * through TaskRunner.ensureSingleCall: type 2 runs type 3 to load the package map, and type 4 runs
 * type 5 to rebuild the main list. Type 5 attaches a per-package count to the newest notification
 * of each package and writes the list to a private cache file. Other types clear caches, schedule
 * background workers or return time values, and unknown types return a new DateFormatCache.
 */
package net.lormelix.db;

import android.text.TextUtils;

import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.notiarch.WorkerCheckDB;
import net.lormelix.notiarch.WorkerCheckLast;
import net.lormelix.notiarch.WorkerDuplicates;
import net.lormelix.notiarch.WorkerTryReconnect;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Backend;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.DateFormatCache;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtil;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.cache.BitmapCache;

/** @noinspection unchecked*/
public final class NotificationStorageTask implements Supplier {
    private static final String TAG = "NotificationStorage";

    /**
     * Types 0 to 10 have their own case in get; any other value reaches the final return.
     */
    public final byte taskType;

    /**
     * The argument is not used; this constructor always selects type 7, the worker scheduling job.
     */
    public NotificationStorageTask(AppBase obj) {
        this.taskType = (byte) 7;
    }

    public NotificationStorageTask(byte taskType) {
        this.taskType = taskType;
    }

    public final Object get() {

        switch(this.taskType) {
            case (byte) 0:
                return 0L;
            case (byte) 1:
                // NotificationStorage.removeNotificationsImgs
                Log.v(TAG, "removeNotificationsImgs");
                // Clears the picture column of every row that has one, then asks the main list to
                // refresh so that views reload without the images.
                NotificationStorage.notiDao.query("UPDATE noti SET picture=null WHERE picture IS NOT NULL", null);
                NotificationStorage.enqueueListMainRefresh();
                return null;
            case (byte) 2:
                // Case 3 runs under a fixed single-call key. putAll keeps cached ids that are not
                // in the result and overwrites the ids that are; a null result leaves the cache
                // unchanged.
                Map tempMap = (HashMap) TaskRunner.ensureSingleCall("NotificationStorage, getPackages", new NotificationStorageTask((byte) 3));
                if(tempMap != null)
                    NotificationStorage.packageCache.putAll(tempMap);

                Log.v(TAG, "getPackages, size: " + NotificationStorage.packageCache.size());
                return null;
            case (byte) 3:
                DbDataSource packageDao = NotificationStorage.packageDao;
                List packages = packageDao.readAll(null);
                if(packageDao.lastError.get() != null) {
                    // On error, read again with an explicit column list and keep the larger result
                    List allPackages = packageDao.read(null, null, null, packageDao.getNonBlobColumns());
                    if(allPackages.size() > packages.size())
                        packages = allPackages;
                }

                HashMap map = new HashMap();
                // Keyed by data id, so if two items share an id the one read last is kept.
                packages.forEach(item -> map.put(((DBDataItem) item).getDataId(), item));

                return map;
            case (byte) 4:
                // The listeners are notified even when the rebuild recorded an error, and the list
                // returned by case 5 is discarded here.
                TaskRunner.ensureSingleCall("NotificationStorage, readRealListMain", new NotificationStorageTask((byte) 5));

                NotificationStorage.notifyStorageUpdated(0, "mainListCacheUpdated", 0L);
                return null;
            case (byte) 5:
                // performReadRealListMain
                Log.v(TAG, "performReadRealListMain");
                HashMap counts = new HashMap();
                ArrayList countIds = new ArrayList();
                DbDataSource notification = NotificationStorage.notiDao;
                // Gives one row per package. Under SQLite's bare-column rule with MAX, _id comes
                // from that package's newest row: a package with rows at times 10, 30 and 20 gives
                // c = 3 and the _id of the time-30 row.
                ArrayList queryCounts = notification.query("SELECT id_package, _id, MAX(time) AS maxTime, COUNT(*) AS c FROM noti GROUP BY id_package", null);
                Exception countQueryError = null;
                // Only the first error is kept; an error from the second query is used only when
                // the count query succeeded.
                if(notification.lastError.get() != null) {
                    countQueryError = (Exception) notification.lastError.get();
                }

                if(!queryCounts.isEmpty()) {
                    Iterator iter = queryCounts.iterator();
                    while(iter.hasNext()) {
                        Map count = (Map) iter.next();
                        // Missing or unreadable values fall back to 0, both for the ids and for
                        // the package-to-count map.
                        countIds.add(SystemUtils.asNumber(count.get("_id"), 0));
                        counts.put(SystemUtils.asInt(0, count.get("id_package")), SystemUtils.asInt(0, count.get("c")));
                    }
                }

                ArrayList newList = new ArrayList();
                if(!countIds.isEmpty()) {
                    StringBuilder query = new StringBuilder("SELECT ");
                    DbDataSource notificationDao = NotificationStorage.notiDao;

                    StringBuilder cols = new StringBuilder();
                    List notiColumns = NotiTable.getSelectColumns();
                    Iterator iterator = notiColumns.iterator();
                    // Joins the select columns with ", " and no trailing separator, so a, b, c
                    // gives "a, b, c".
                    if(iterator.hasNext()) while(true) {
                        final String notiColumn = (String) iterator.next();

                        cols.append(notiColumn);
                        if(!iterator.hasNext()) {
                            break;
                        }

                        cols.append(", ");
                    }

                    query.append(cols.toString())
                            .append(" FROM noti WHERE _id IN(VALUES (");
                    // The ids 7 and 9 become "_id IN(VALUES (7),(9))", which fetches one newest
                    // row per package, newest first.
                    String joinCountIds = TextUtils.join("),(", countIds);

                    query.append(joinCountIds)
                            .append(")) ORDER BY time DESC, _id DESC");

                    DbDataSource notificationDao2 = NotificationStorage.notiDao;
                    newList = notificationDao.queryItems(query.toString(), null);
                    Exception populateError = (Exception) notificationDao2.lastError.get();
                    if(countQueryError == null && populateError != null) {
                        countQueryError = populateError;
                    }
                }

                int count = newList.size();
                for(int i = 0; i < count; ++i) {
                    final DBDataItem dBDataItem = (DBDataItem) newList.get(i);
                    // Items with package id 0 never get a count; the others get the row count of
                    // their package, stored under "count".
                    if(dBDataItem != null && dBDataItem.getInt("id_package") != 0) {
                        int packageId = dBDataItem.getInt("id_package");
                        if(counts.containsKey(packageId)) {
                            dBDataItem.put(counts.get(packageId), "count");
                        }
                    }
                }

                // The cache is written only if both queries succeeded, so a failed read never
                // replaces the saved list, although the list is still returned.
                if(countQueryError == null) {
                    // saveCacheMain
                    Log.v(TAG, "saveCacheMain");
                    NotificationStorage.isWriting = true;
                    // Private-file writes lock on SystemUtils.class. Because Throwable is caught,
                    // isWriting is reset even if the write fails.
                    synchronized(SystemUtils.class) {
                        Log.v("HFileSystem", "writeObjectToPrivateFile: NotificationStorage_cache_listMain.cache");
                        try {
                            File file = AppBase.instance.getFileStreamPath("NotificationStorage_cache_listMain.cache");
                            // Mode 0 is Context.MODE_PRIVATE, so each write replaces the file
                            // rather than appending to it.
                            try(FileOutputStream stream = AppBase.instance.openFileOutput("NotificationStorage_cache_listMain.cache", 0);
                                ObjectOutputStream objectStream = new ObjectOutputStream(stream)) {
                                objectStream.writeObject(newList);
                                objectStream.flush();
                            }
                            if(file.exists()) {
                                Log.v("HFileSystem", "writeObjectToPrivateFile: " + file + ", " + SystemUtils.formatFileSize(file.length()));
                            }
                        } catch(Throwable e) {
                            Log.e("HFileSystem", "writeObjectToPrivateFile: NotificationStorage_cache_listMain.cache", e);
                        }
                    }
                    NotificationStorage.isWriting = false;
                }

                return newList;
            case (byte) 6:
                // clear all bitmap caches and trim memory
                Log.v("KilobytesBitmapCache", "clearAll");
                // Each registered cache is trimmed while the list is locked; if one cache fails,
                // the error is reported and the loop goes on with the rest.
                ArrayList caches = BitmapCache.instances;
                synchronized(caches) {
                    int size = caches.size();
                    for(int i = 0; i < size; i++) {
                        BitmapCache cache = (BitmapCache) caches.get(i);
                        try {
                            cache.trimToSize(-1);
                        } catch(Exception e) {
                            Log.exceptionLogAndSendToCrashService("KilobytesBitmapCache", "clearAll: " + cache.name, e);
                        }
                    }
                }
                // After the bitmap caches, the contrast cache is cleared under its own lock, then
                // memory is trimmed and the current time is saved under "app_trim_time".
                synchronized(BitmapUtils.contrastLock) {
                    BitmapUtils.contrastCache.clear();
                }
                Backend.trimMemory();
                SystemUtils.putLong2(System.currentTimeMillis(), "app_trim_time");
                return null;
            case (byte) 7:
                try {
                    // Any throwable from scheduling the four workers is reported, and if that
                    // report itself throws, the second error is reported under another tag.
                    WorkManager workManager = WorkManager.getInstance(AppBase.instance);
                    WorkerTryReconnect.schedule(workManager);
                    WorkerCheckLast.schedule(workManager);
                    WorkerCheckDB.schedule(workManager);
                    WorkerDuplicates.schedule(workManager);
                } catch(Throwable e) {
                    try {
                        Log.exceptionLogAndSendToCrashService("App", "scheduleWorkersDelayed", e);
                    } catch(Throwable e2) {
                        Log.exceptionLogAndSendToCrashService("AppBase", "onCreate, scheduleWorkersDelayed", e2);
                    }
                }
                return null;
            case (byte) 8:
                // Trims memory only, without clearing the caches or saving a trim time as type 6
                // does.
                Backend.trimMemory();
                return null;
            case (byte) 9:
                return TimeUtil.now();
            case (byte) 10:
                // Returns a new Calendar for the default time zone and locale on each call.
                return Calendar.getInstance();
        }

        return new DateFormatCache();
    }
}
