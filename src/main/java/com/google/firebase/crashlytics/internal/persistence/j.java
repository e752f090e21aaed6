/*
 * Runs one of several unrelated jobs from get(), picked by the byte tag a_3, using b and c_2 as
 * that job's two inputs. Tag 0 removes an in-progress upload by id and writes the rest back. Tag 1
 * decodes a notification's stored RemoteViews and caches them. Tag 2 builds a share pair of image
 * URI and text. Tag 3 processes a status bar notification, and tag 4 times a named Supplier. Any
 * other tag reads WorkManager's database and completes a future with the task list.
 */
package com.google.firebase.crashlytics.internal.persistence;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.e0;
import androidx.work.WorkInfo;
import androidx.work.a0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.lormelix.ads.ModeAdTask;
import net.lormelix.db.DBDataItem;
import net.lormelix.db.Dao;
import net.lormelix.notiarch.NotiAdapter;
import net.lormelix.notiarch.NotificationListener;
import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.notiarch.db.NotiDao;
import net.lormelix.util.AppBase;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.PackagePrefixes;
import net.lormelix.util.async.TaskLog;
import net.lormelix.util.async.WorkRequestInfo;

public final class j implements Supplier {
    /**
     * Picks the branch in get(): 0 to 4 each run their own job, and any other value runs the
     * WorkManager scan.
     */
    public final byte a_3;
    public final Object b;
    public final Object c_2;

    /**
     * get() casts b and c_2 to the types its tag expects, so a wrong pairing fails with
     * ClassCastException only when get() runs.
     */
    public j(Object b, Object c_2, byte a_3) {
        this.a_3 = a_3;
        this.b = b;
        this.c_2 = c_2;
    }

    /**
     * Always builds tag 4, which runs supplier with start, finish and failure logs under name.
     */
    public j(String name, Supplier supplier) {
        this.a_3 = 4;
        this.c_2 = name;
        this.b = supplier;
    }

    @Override
    public final Object get() {
        switch (this.a_3) {
            case 0: {
                l uploads = (l) this.b;
                String id = (String) this.c_2;
                ArrayList inProgress = uploads.c;
                // Returns TRUE when no entry matched id, since there is nothing to flush, or when
                // l.a accepts the shortened list. FALSE only when an entry was removed but l.a
                // returned false.
                if (!inProgress.removeIf(new e(id, (byte) 1)) || l.a(uploads.b, inProgress)) {
                    return Boolean.TRUE;
                }
                Log.e("FirebaseCrashlytics", "Unable to remove and flush an in progress upload", null);
                return Boolean.FALSE;
            }
            case 1: {
                DBDataItem item = (DBDataItem) this.b;
                androidx.collection.l viewCache = (androidx.collection.l) this.c_2;
                // cached marker for items without a usable custom view
                RemoteViews emptyViews = NotiAdapter.emptyRemoteViews;
                int dataId = item.getDataId();
                RemoteViews cachedViews = (RemoteViews) viewCache.c(dataId);
                if (cachedViews != null) {
                    if (cachedViews == emptyViews) {
                        return null;
                    }
                    return cachedViews;
                }
                // Bytes already held by the item come first. Otherwise the noti table is queried
                // by id, and no row leaves bytes null.
                byte[] bytes = item.getBytes("customView");
                if (bytes == null) {
                    ArrayList rows = NotiAdapter.notiDao.queryColumn("SELECT customView FROM noti WHERE _id=" + dataId);
                    if (rows.isEmpty()) {
                        bytes = null;
                    } else {
                        bytes = (byte[]) rows.get(0);
                    }
                }
                RemoteViews decodedViews = null;
                if (bytes != null && bytes.length > 0) {
                    try {
                        boolean valid = false;
                        // Data shorter than 16 bytes is never parsed and is treated as invalid, so
                        // the stored view is removed.
                        if (bytes.length >= 16) {
                            Parcel parcel = Parcel.obtain();
                            parcel.unmarshall(bytes, 0, bytes.length);
                            parcel.setDataPosition(0);
                            // header: magic marker followed by the build fingerprint the views were stored on
                            try {
                                // The header is valid only if the first int equals this constant
                                // and the following string equals the current Build.FINGERPRINT.
                                // Any other value, or a read error, makes the stored view count as
                                // invalid.
                                if (parcel.readInt() == -559038242) {
                                    valid = Build.FINGERPRINT.equals(parcel.readString());
                                }
                            } catch (Throwable ignored) {
                                // unreadable header counts as invalid
                            }
                            // This parcel only checks the header. The full decode works again from
                            // the original bytes.
                            parcel.recycle();
                        }
                        if (!valid) {
                            NotificationStorage.removeCustomView(dataId);
                        } else {
                            // A null result also removes the stored view, the same as a bad
                            // header.
                            decodedViews = (RemoteViews) SystemUtils.unmarshalRemoteViews(bytes);
                            if (decodedViews == null) {
                                NotificationStorage.removeCustomView(dataId);
                            }
                        }
                    } catch (Throwable decodeError) {
                        // An exception while decoding is only logged. The stored view is kept and
                        // the empty marker is cached.
                        decodedViews = null;
                        net.lormelix.util.Log.e("AdpNotifications", "decodeAndCacheRemoteViews: " + dataId, decodeError);
                    }
                }
                // Caching the marker on failure means the next call for the same id returns null
                // from the cache and does not retry the decode.
                viewCache.f(dataId, decodedViews != null ? decodedViews : emptyViews);
                if (item.hasKey("customView")) {
                    // Drops the raw bytes from the item once the result is cached, so they are not
                    // held twice.
                    item.put((byte[]) null, "customView");
                }
                return decodedViews;
            }
            case 2: {
                DBDataItem shareItem = (DBDataItem) this.b;
                Context activity = (Activity) this.c_2;
                byte[] picture = shareItem.getBytes("picture");
                if (!BitmapUtils.isNotEmpty(picture)) {
                    String query = "SELECT picture FROM noti WHERE _id=" + shareItem.getDataId();
                    ArrayList pictureRows = Dao.get(NotiDao.class).queryColumn(query);
                    if (!pictureRows.isEmpty()) {
                        picture = (byte[]) pictureRows.get(0);
                    }
                }
                Uri uri;
                if (BitmapUtils.isNotEmpty(picture)) {
                    File imageDir = new File(activity.getCacheDir(), "image");
                    if (!imageDir.isDirectory()) {
                        imageDir.mkdir();
                    }
                    // The fixed name is deleted first, so each share overwrites the previous image
                    // instead of reusing it.
                    File shareFile = new File(imageDir, "share.jpg");
                    if (shareFile.isFile()) {
                        shareFile.delete();
                    }
                    // decodeByteArray gives null for bytes it cannot decode, and written then
                    // stays false.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    boolean written = false;
                    if (bitmap == null) {
                        net.lormelix.util.Log.e("HImage", "writeBitmapToFile, bmp is null");
                    } else {
                        net.lormelix.util.Log.v("HImage", "writeBitmapToFile, target: " + shareFile + ", quality: 100");
                        try (FileOutputStream stream = new FileOutputStream(shareFile)) {
                            written = bitmap.compress(BitmapUtils.compressFormat, 100, stream);
                            stream.flush();
                        } catch (Throwable writeError) {
                            written = false;
                            net.lormelix.util.Log.e("HImage", "writeBitmapToFile", writeError);
                        }
                    }
                    // Path strategy for the authority package name + ".provider". Its map b links
                    // root names to directories.
                    androidx.core.content.a pathStrategy = FileProvider.b(0, AppBase.instance,
                            activity.getPackageName() + ".provider");
                    String canonicalPath;
                    try {
                        canonicalPath = shareFile.getCanonicalPath();
                    } catch (IOException pathError) {
                        com.google.firebase.sessions.l.h(shareFile, "Failed to resolve canonical path for ");
                        return null;
                    }
                    // pick the longest configured root containing the file
                    Map.Entry root = null;
                    // If several roots contain the file, the longest root path wins. For example,
                    // roots /x/cache and /x/cache/image both contain /x/cache/image/share.jpg, and
                    // the second is chosen.
                    for (Map.Entry candidate : (Set<Map.Entry>) pathStrategy.b.entrySet()) {
                        String rootPath = ((File) candidate.getValue()).getPath();
                        if (FileProvider.d(canonicalPath).startsWith(FileProvider.d(rootPath).concat("/"))
                                && (root == null || rootPath.length() > ((File) root.getValue()).getPath().length())) {
                            root = candidate;
                        }
                    }
                    if (root == null) {
                        e0.b(a0.q("Failed to find configured root that contains ", canonicalPath));
                        return null;
                    }
                    String rootPath = ((File) root.getValue()).getPath();
                    // Strips the root and its separator. Root /x/cache/image with file
                    // /x/cache/image/share.jpg gives share.jpg.
                    String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                            : canonicalPath.substring(rootPath.length() + 1);
                    String encodedPath = Uri.encode((String) root.getKey()) + "/" + Uri.encode(relativePath, "/");
                    uri = new Uri.Builder().scheme("content").authority(pathStrategy.a).encodedPath(encodedPath).build();
                    // The URI is still worked out first, and a failed lookup returns null for the
                    // whole share, not just for the image.
                    if (!written) {
                        // Nothing usable was written: share the text alone.
                        uri = null;
                    }
                } else {
                    uri = null;
                }
                // Joins title, text, textBig and textSub with newlines, trimming after each join.
                // Empty fields add no blank lines: title "A", empty text and textBig "B" give
                // "A\nB".
                String shareText = ((("\n".concat(shareItem.getString("title")).trim() + "\n" + shareItem.getString("text")).trim() + "\n"
                        + shareItem.getString("textBig")).trim() + "\n" + shareItem.getString("textSub")).trim();
                // Returns a pair of URI, which may be null, and text.
                return new androidx.core.util.b(uri, shareText);
            }
            case 3:
                return NotificationListener.processNotification((NotificationListener) this.b, (StatusBarNotification) this.c_2);
            case 4: {
                String taskName = (String) this.c_2;
                Supplier task = (Supplier) this.b;
                long startTime = System.currentTimeMillis();
                net.lormelix.util.Log.v("TaskRunner", taskName.concat("start"));
                try {
                    // Elapsed time is measured with the wall clock, so a clock change during the
                    // task skews the logged value.
                    Object result = task.get();
                    net.lormelix.util.Log.v("TaskRunner", taskName + "finished: " + (System.currentTimeMillis() - startTime) + " ms");
                    return result;
                } catch (Throwable taskError) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    TaskLog.logFailure("TaskRunner", taskName + "failed, time: " + elapsed + " ms", taskError, null);
                    // RuntimeExceptions are rethrown as they are. Other throwables go through
                    // throwAsRuntime, and the null return is reached only if that call returns.
                    if (taskError instanceof RuntimeException) {
                        throw (RuntimeException) taskError;
                    }
                    ModeAdTask.throwAsRuntime(taskError);
                    return null;
                }
            }
            default: {
                WorkInfo.State succeeded = WorkInfo.State.SUCCEEDED;
                WorkInfo.State failed = WorkInfo.State.FAILED;
                WorkInfo.State cancelled = WorkInfo.State.CANCELLED;
                // The result goes only through future. This branch always returns null from get().
                Context appContext = (AppBase) this.b;
                CompletableFuture future = (CompletableFuture) this.c_2;
                ArrayList tasks = new ArrayList();
                SQLiteDatabase database = null;
                Cursor cursor = null;
                try {
                    // The no-backup directory is checked first, then the standard database path.
                    File dbFile = new File(appContext.getNoBackupFilesDir(), "androidx.work.workdb");
                    if (!dbFile.exists()) {
                        dbFile = appContext.getDatabasePath("androidx.work.workdb");
                    }
                    if (!dbFile.exists()) {
                        net.lormelix.util.Log.e("WorkManagerStats", "scanTasks, db not exists");
                        // A missing database is not an error: the future gets an empty list.
                        future.complete(tasks);
                        return null;
                    }
                    net.lormelix.util.Log.v("WorkManagerStats", "scanTasks, DB: " + dbFile);
                    // Flag 1 is SQLiteDatabase.OPEN_READONLY, so the scan never writes to
                    // WorkManager's database.
                    database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, 1);
                    cursor = database.rawQuery("SELECT * FROM workspec", null);
                    if (cursor.moveToFirst()) {
                        // The first four columns are required and throw if missing. The period
                        // column is tried under two names. A missing optional column reads as 0.
                        int idIndex = cursor.getColumnIndexOrThrow("id");
                        int workerClassIndex = cursor.getColumnIndexOrThrow("worker_class_name");
                        int stateIndex = cursor.getColumnIndexOrThrow("state");
                        int runAttemptIndex = cursor.getColumnIndexOrThrow("run_attempt_count");
                        int periodIndex = cursor.getColumnIndex("period_duration");
                        if (periodIndex == -1) {
                            periodIndex = cursor.getColumnIndex("interval_duration");
                        }
                        int backoffIndex = cursor.getColumnIndex("backoff_delay_duration");
                        do {
                            String id = cursor.getString(idIndex);
                            String workerClassName = cursor.getString(workerClassIndex);
                            int stateCode = cursor.getInt(stateIndex);
                            int runAttemptCount = cursor.getInt(runAttemptIndex);
                            long period = periodIndex != -1 ? cursor.getLong(periodIndex) : 0L;
                            long backoffDelay = backoffIndex != -1 ? cursor.getLong(backoffIndex) : 0L;
                            WorkInfo.State state;
                            // Codes 0 to 4 map directly. Any other code, including unknown future
                            // values, counts as CANCELLED and so as finished.
                            switch (stateCode) {
                                case 0:
                                    state = WorkInfo.State.ENQUEUED;
                                    break;
                                case 1:
                                    state = WorkInfo.State.RUNNING;
                                    break;
                                case 2:
                                    state = succeeded;
                                    break;
                                case 3:
                                    state = failed;
                                    break;
                                case 4:
                                    state = WorkInfo.State.BLOCKED;
                                    break;
                                default:
                                    state = cancelled;
                                    break;
                            }
                            UUID uuid = UUID.fromString(id);
                            // contains means the class name includes the app's package name
                            // anywhere in it.
                            boolean contains = workerClassName.contains(AppBase.instance.getPackageName());
                            // a worker is known if it belongs to the app or to a listed package and can be loaded
                            boolean known = contains;
                            // Only the first matching prefix is tried. The worker counts as known
                            // only if Class.forName can load it, and the break stops the search
                            // either way.
                            if (!known && !workerClassName.isEmpty()) {
                                Iterator iterator = PackagePrefixes.prefixes.iterator();
                                while (iterator.hasNext()) {
                                    if (workerClassName.startsWith((String) iterator.next())) {
                                        try {
                                            Class.forName(workerClassName);
                                            known = true;
                                        } catch (Throwable ignored) {
                                            // class not loadable
                                        }
                                        break;
                                    }
                                }
                            }
                            boolean finished = state == succeeded || state == failed || state == cancelled;
                            // Flags unknown, unfinished work with more than 3 attempts or a period
                            // between 1 and 1800000 ms. An unknown ENQUEUED worker with period
                            // 900000 is flagged; one with period 0 and 2 attempts is not.
                            boolean suspicious = !known && !finished && (runAttemptCount > 3 || (period > 0 && period <= 1800000));
                            // Any period above 0 is passed as the periodic flag.
                            tasks.add(new WorkRequestInfo(uuid, workerClassName, state, runAttemptCount, period, backoffDelay, period > 0, finished, contains, suspicious));
                        } while (cursor.moveToNext());
                    }
                    future.complete(tasks);
                } catch (Throwable scanError) {
                    net.lormelix.util.Log.e("WorkManagerStats", "scanTasks", scanError);
                    // Any failure, such as an id that is not a UUID or a missing required column,
                    // completes the future exceptionally.
                    future.completeExceptionally(scanError);
                } finally {
                    // Closing runs on every path, and any close errors are ignored.
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (database != null) {
                            database.close();
                        }
                    } catch (Throwable ignored) {
                        // closing failures are ignored
                    }
                }
                return null;
            }
        }
    }
}
