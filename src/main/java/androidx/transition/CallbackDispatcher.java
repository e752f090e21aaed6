/*
 * Bundles several unrelated callbacks into one object that casts its two payload fields to
 * whatever the invoked callback needs. For get(), kind also picks the branch: 12 decodes and
 * caches a notification's custom RemoteViews, 13 builds a share payload of an image URI plus text,
 * and any other value scans the WorkManager database into a future. onChanged forwards a LiveData
 * value only once per raised change flag, and updateZoomState toggles gallery overlays when zoom
 * starts or ends. onApplyWindowInsets adds system bar insets to the saved original paddings or
 * margins of listed views, and onActivityResult continues an export by copying a prepared file to
 * the chosen target. Each entry point must be given payloads of the types it casts to, or a
 * ClassCastException follows.
 */
package androidx.transition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Trace;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.applovin.impl.p5;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.AGallery;
import net.lormelix.notiarch.BaseActivity;
import net.lormelix.notiarch.AdapterNotifications;
import net.lormelix.notiarch.ChangeTrackingLiveData;
import net.lormelix.notiarch.CopyFileTask;
import net.lormelix.notiarch.ZipTask;
import net.lormelix.notiarch.FullScreenViewHolder;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.notiarch.GalleryRef;
import net.lormelix.notiarch.ImportExportUtils;
import net.lormelix.notiarch.NotificationListener;
import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.notiarch.R;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.ImageUtils;
import net.lormelix.util.HActivityResult;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.ResultProvider;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.async.WorkInfoFormatter;
import net.lormelix.util.async.WorkItemInfo;
import net.lormelix.util.view.ZoomStateListener;

// Shared callback object; kind selects which of the wrapped operations runs.
public final class CallbackDispatcher implements ZoomStateListener, ResultProvider, HActivityResult.OnActivityResult, Observer, OnApplyWindowInsetsListener {
    /**
     * Selects the branch in get(); the other callbacks never read it.
     */
    public final byte kind;
    /**
     * First payload. Depending on the callback it is a data item, an app context, a LiveData
     * wrapper, a gallery adapter, an inset spec array or the export file.
     */
    public final Object primary;
    /**
     * Second payload, paired with primary as each callback's casts expect, such as a cache, an
     * activity, a future, an observer, a view holder or the root view.
     */
    public final Object secondary;

    /**
     * General constructor; the caller must pass payloads matching the callback that will be
     * invoked with this kind.
     */
    public CallbackDispatcher(Object primary, Object secondary, byte kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Fixes kind 14 and stores the file and activity in the fields onActivityResult reads them
     * from.
     */
    public CallbackDispatcher(ZipTask task, File file, BaseActivity activity) {
        this.kind = (byte) 14;
        this.primary = file;
        this.secondary = activity;
    }
    // net.lormelix.util.async.ResultProvider
    @Override
    public final Object get() {
        // Kinds 12 and 13 return their result directly; every other kind returns null and reports
        // through the CompletableFuture in secondary.
        switch (this.kind) {
            case 12: {
                DBDataItem item = (DBDataItem) this.primary;
                LruCache cache = (LruCache) this.secondary;
                // Shared sentinel stored in the cache for ids without a usable view, so a known
                // miss is answered with null without another database query or decode.
                RemoteViews placeholder = AdapterNotifications.emptyRemoteViews;
                int dataId = item.getDataId();
                // The cache is keyed by the notification's data id, so every adapter sharing this
                // LruCache sees the same decoded views.
                RemoteViews cached = (RemoteViews) cache.get(dataId);
                if (cached != null) {
                    // A sentinel hit is turned back into null, so callers never receive the
                    // placeholder itself.
                    return cached == placeholder ? null : cached;
                }
                // Bytes already held by the item are used first; only if absent is the blob read
                // from the noti table by id, taking the first row.
                byte[] bytes = item.getBytes("customView");
                if (bytes == null) {
                    ArrayList rows = AdapterNotifications.notiDao.queryColumnAsBlobs("SELECT customView FROM noti WHERE _id=" + dataId);
                    if (!rows.isEmpty()) {
                        bytes = (byte[]) rows.get(0);
                    }
                }
                RemoteViews remoteViews = null;
                if (bytes != null && bytes.length > 0) {
                    try {
                        boolean valid = false;
                        // Blobs under 16 bytes skip the header check and stay invalid, so they are
                        // deleted from storage like blobs with a bad header.
                        if (bytes.length >= 16) {
                            Parcel parcel = Parcel.obtain();
                            parcel.unmarshall(bytes, 0, bytes.length);
                            parcel.setDataPosition(0);
                            // stored blobs start with a magic value and the build fingerprint they were written on
                            try {
                                // The blob must start with a fixed magic int followed by the build
                                // fingerprint; only a fingerprint equal to the current
                                // Build.FINGERPRINT marks it valid, so blobs written under any
                                // other build are discarded.
                                if (parcel.readInt() == -559038242) {
                                    valid = Build.FINGERPRINT.equals(parcel.readString());
                                }
                            } catch (Throwable ignored) {
                                // an unreadable header counts as invalid
                            }
                            // The probe parcel is recycled before decoding; the real decode is
                            // done separately by SettingsUtils.unmarshallRemoteViews on the same
                            // bytes.
                            parcel.recycle();
                        }
                        if (!valid) {
                            // Invalid blobs are removed from storage and the sentinel is cached,
                            // so later calls return null quickly.
                            NotificationStorage.removeCustomView(dataId);
                        } else {
                            remoteViews = (RemoteViews) SettingsUtils.unmarshallRemoteViews(bytes);
                            // A valid header whose body still fails to decode is also removed from
                            // storage.
                            if (remoteViews == null) {
                                NotificationStorage.removeCustomView(dataId);
                            }
                        }
                    } catch (Throwable th) {
                        // An exception during checking or decoding leaves the result null and only
                        // logs; unlike the branches above, storage is not touched here.
                        remoteViews = null;
                        Log.e("AdpNotifications", "decodeAndCacheRemoteViews: " + dataId, th);
                    }
                }
                // Caches either the decoded view or the sentinel, so each id is decoded at most
                // once while its cache entry lives.
                cache.put(dataId, remoteViews != null ? remoteViews : placeholder);
                // Clears the raw blob from the item after the attempt, so the item no longer holds
                // bytes the cache now represents.
                if (item.hasKey("customView")) {
                    item.putObject(null, "customView");
                }
                return remoteViews;
            }
            // Builds a Pair of an optional image content URI and a text body for sharing a
            // notification.
            case 13: {
                DBDataItem item = (DBDataItem) this.primary;
                Context context = (Activity) this.secondary;
                byte[] picture = item.getBytes("picture");
                // As with the custom view, the in-item picture is preferred and the database is
                // queried by id only when that data fails the validity check.
                if (!ImageUtils.hasValidImageData(picture)) {
                    String query = "SELECT picture FROM noti WHERE _id=" + item.getDataId();
                    ArrayList rows = ((NotiTable) DbDataSource.getInstance(NotiTable.class)).queryColumnAsBlobs(query);
                    if (!rows.isEmpty()) {
                        picture = (byte[]) rows.get(0);
                    }
                }
                Uri uri = null;
                if (ImageUtils.hasValidImageData(picture)) {
                    File dir = new File(context.getCacheDir(), "image");
                    // The result of mkdir is not checked; if the directory cannot be made, the
                    // later write fails and the URI stays null.
                    if (!dir.isDirectory()) {
                        dir.mkdir();
                    }
                    // A single fixed file name is reused, so each share overwrites the previous
                    // image; deleting first keeps a stale image from surviving a failed write.
                    File shareFile = new File(dir, "share.jpg");
                    if (shareFile.isFile()) {
                        shareFile.delete();
                    }
                    // Undecodable bytes give a null bitmap, which is logged and leaves written
                    // false.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    boolean written = false;
                    if (bitmap == null) {
                        Log.w("HImage", "writeBitmapToFile, bmp is null");
                    } else {
                        Log.v("HImage", "writeBitmapToFile, target: " + shareFile + ", quality: 100");
                        try (FileOutputStream stream = new FileOutputStream(shareFile)) {
                            // Written as ImageUtils.lossyFormat at quality 100; compress returning
                            // false also leaves written false, so no URI is produced.
                            written = bitmap.compress(ImageUtils.lossyFormat, 100, stream);
                            stream.flush();
                        } catch (Throwable th) {
                            written = false;
                            Log.e("HImage", "writeBitmapToFile", th);
                        }
                    }
                    if (written) {
                        // The URI is only built after a successful write; the authority is the
                        // package name plus ".provider", which must match the FileProvider
                        // declared by the app.
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", shareFile);
                    }
                }
                // Joins title, text, textBig and textSub with newlines, trimming after each step
                // so empty fields leave no blank lines. Example: title "A", text "", textBig "B",
                // textSub "" gives "A", then "A\n" trimmed to "A", then "A\nB", then "A\nB\n"
                // trimmed to "A\nB".
                String text = ((("\n".concat(item.getStringOrEmpty("title")).trim() + "\n" + item.getStringOrEmpty("text")).trim() + "\n"
                        + item.getStringOrEmpty("textBig")).trim() + "\n" + item.getStringOrEmpty("textSub")).trim();
                // The URI is null when no valid picture was found or writing failed; the text is
                // always present and may be empty.
                return new Pair(uri, text);
            }
            default: {
                WorkInfo.State succeeded = WorkInfo.State.SUCCEEDED;
                WorkInfo.State failed = WorkInfo.State.FAILED;
                WorkInfo.State cancelled = WorkInfo.State.CANCELLED;
                // Reads WorkManager's own SQLite database directly instead of querying
                // WorkManager, and completes the future with one WorkItemInfo per workspec row.
                Context context = (AppBase) this.primary;
                CompletableFuture completableFuture = (CompletableFuture) this.secondary;
                ArrayList tasks = new ArrayList();
                SQLiteDatabase database = null;
                Cursor cursor = null;
                try {
                    // The database is looked for in the no-backup files directory first and then
                    // in the standard databases directory.
                    File dbFile = new File(context.getNoBackupFilesDir(), "androidx.work.workdb");
                    if (!dbFile.exists()) {
                        dbFile = context.getDatabasePath("androidx.work.workdb");
                    }
                    if (!dbFile.exists()) {
                        Log.w("WorkManagerStats", "scanTasks, db not exists");
                        // A missing database is not an error: the future completes with an empty
                        // list.
                        completableFuture.complete(tasks);
                        return null;
                    }
                    Log.v("WorkManagerStats", "scanTasks, DB: " + dbFile);
                    database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, 1);
                    cursor = database.rawQuery("SELECT * FROM workspec", null);
                    if (cursor.moveToFirst()) {
                        // Required columns use getColumnIndexOrThrow, so a schema without them
                        // lands in the catch and completes the future exceptionally.
                        int idColumn = cursor.getColumnIndexOrThrow("id");
                        int workerClassColumn = cursor.getColumnIndexOrThrow("worker_class_name");
                        int stateColumn = cursor.getColumnIndexOrThrow("state");
                        int attemptColumn = cursor.getColumnIndexOrThrow("run_attempt_count");
                        // The interval column may be named period_duration or interval_duration;
                        // if neither exists, or the backoff column is absent, the value is read as
                        // 0.
                        int intervalColumn = cursor.getColumnIndex("period_duration");
                        if (intervalColumn == -1) {
                            intervalColumn = cursor.getColumnIndex("interval_duration");
                        }
                        int backoffColumn = cursor.getColumnIndex("backoff_delay_duration");
                        while (true) {
                            String id = cursor.getString(idColumn);
                            String workerClass = cursor.getString(workerClassColumn);
                            int stateValue = cursor.getInt(stateColumn);
                            int attempts = cursor.getInt(attemptColumn);
                            long interval = intervalColumn != -1 ? cursor.getLong(intervalColumn) : 0L;
                            long backoff = backoffColumn != -1 ? cursor.getLong(backoffColumn) : 0L;
                            // Maps stored state codes: 0 ENQUEUED, 1 RUNNING, 2 SUCCEEDED, 3
                            // FAILED, 4 BLOCKED, and any other value CANCELLED.
                            WorkInfo.State state = stateValue != 0 ? stateValue != 1 ? stateValue != 2 ? stateValue != 3 ? stateValue != 4 ? cancelled : WorkInfo.State.BLOCKED : failed : succeeded : WorkInfo.State.RUNNING : WorkInfo.State.ENQUEUED;
                            // A malformed id throws here and aborts the whole scan through the
                            // catch, not just this row.
                            UUID uuid = UUID.fromString(id);
                            // A worker counts as the app's own when its class name contains the
                            // app's package name.
                            boolean own = workerClass.contains(AppBase.instance.getPackageName());
                            boolean known = own;
                            // A foreign worker whose class starts with one of
                            // WorkInfoFormatter.ignoredPackagePrefixes counts as known only if
                            // Class.forName can load it; only the first matching prefix is tried
                            // because of the break.
                            if (!own && !workerClass.isEmpty()) {
                                Iterator iterator = WorkInfoFormatter.ignoredPackagePrefixes.iterator();
                                while (iterator.hasNext()) {
                                    if (workerClass.startsWith((String) iterator.next())) {
                                        try {
                                            Class.forName(workerClass);
                                            known = true;
                                        } catch (Throwable ignored) {
                                            // worker class is not available in this process
                                        }
                                        break;
                                    }
                                }
                            }
                            boolean finished = state == succeeded || state == failed || state == cancelled;
                            // Flags unknown, unfinished work that has retried more than 3 times or
                            // repeats every 1800000 ms or less. Example: an unknown ENQUEUED
                            // worker with interval 900000 is flagged; with interval 3600000 and 2
                            // attempts it is not.
                            boolean suspicious = !known && !finished && (attempts > 3 || (interval > 0L && interval <= 1800000L));
                            // Periodic is derived from a positive interval, so a missing interval
                            // column makes every task non-periodic.
                            tasks.add(new WorkItemInfo(uuid, workerClass, state, attempts, interval, backoff, interval > 0L, finished, own, suspicious));
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    // Rows are only added inside the loop, so an empty table completes the future
                    // with an empty list.
                    completableFuture.complete(tasks);
                } catch (Throwable th) {
                    Log.e("WorkManagerStats", "scanTasks", th);
                    // On failure any rows already collected are dropped and the future carries the
                    // exception instead.
                    completableFuture.completeExceptionally(th);
                } finally {
                    // Cursor and database are closed on every path, including the early return for
                    // a missing file, since finally still runs.
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (database != null) {
                            database.close();
                        }
                    } catch (Throwable ignored) {
                        // closing failures are not reported
                    }
                }
                // Callers of this branch read the future, not this return value.
                return null;
            }
        }
    }
    // androidx.lifecycle.Observer
    @Override
    public final void onChanged(Object value) {
        ChangeTrackingLiveData changeTrackingLiveData = (ChangeTrackingLiveData) this.primary;
        Observer observer = (Observer) this.secondary;
        // compareAndSet clears the flag in the same atomic step that tests it, so each raised flag
        // delivers exactly one value and values arriving while it is false are dropped.
        if (changeTrackingLiveData.changed.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }
    // net.lormelix.util.view.ZoomStateListener
    @Override
    public final void updateZoomState() {
        GalleryAdapter galleryAdapter = (GalleryAdapter) this.primary;
        FullScreenViewHolder fullScreenViewHolder = (FullScreenViewHolder) this.secondary;
        GalleryRef galleryRef = galleryAdapter.loadListener;
        // Without a registered gallery reference, zoom changes are ignored entirely.
        if (galleryRef == null) {
            return;
        }
        // Any scale other than exactly 1.0 counts as zoomed.
        boolean zoomed = fullScreenViewHolder.imageView.scale != 1.0f;
        // The holder's loaded field stores the last zoom state seen, so overlays are toggled only
        // when the state changes, not on every scale update.
        if (fullScreenViewHolder.loaded != zoomed) {
            fullScreenViewHolder.loaded = zoomed;
            AGallery gallery = galleryRef.gallery;
            Log.v("AGallery", "onZoomChanged: " + zoomed);
            if (zoomed) {
                gallery.hideOverlays();
            } else {
                gallery.showOverlays();
            }
        }
    }

    // androidx.core.view.OnApplyWindowInsetsListener
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Each spec row holds a target View (or a null entry meaning the root view) plus Integer
        // codes whose tens digit picks the side (1 top, 2 bottom, 3 left, 4 right) and whose units
        // digit picks the mode, so 13 means top with mode 3.
        Object[][] specs = (Object[][]) this.primary;
        View rootView = (View) this.secondary;
        // All views in this pass share the same insets read for the type mask 647.
        Insets bars = windowInsets.getInsets(647);
        Log.v("HDevice", "setupInsets: " + bars);
        for (Object[] spec : specs) {
            // Null or empty rows are skipped; unknown codes are ignored and a later code for a
            // side overrides an earlier one.
            if (spec != null && spec.length != 0) {
                View target = null;
                // side modes: 1 = margin, 2 = padding, 3 = margin when the view has margins, else padding
                int topMode = 0;
                int bottomMode = 0;
                int leftMode = 0;
                int rightMode = 0;
                for (Object entry : spec) {
                    if (entry instanceof View) {
                        target = (View) entry;
                    } else if (entry instanceof Integer) {
                        switch ((Integer) entry) {
                            case 11:
                                topMode = 1;
                                break;
                            case 12:
                                topMode = 2;
                                break;
                            case 13:
                                topMode = 3;
                                break;
                            case 21:
                                bottomMode = 1;
                                break;
                            case 22:
                                bottomMode = 2;
                                break;
                            case 23:
                                bottomMode = 3;
                                break;
                            case 31:
                                leftMode = 1;
                                break;
                            case 32:
                                leftMode = 2;
                                break;
                            case 33:
                                leftMode = 3;
                                break;
                            case 41:
                                rightMode = 1;
                                break;
                            case 42:
                                rightMode = 2;
                                break;
                            case 43:
                                rightMode = 3;
                                break;
                        }
                    } else if (entry == null && target == null) {
                        target = rootView;
                    }
                }
                if (target == null) {
                    Log.w("HDevice", "applyInsetsForView, view null");
                } else {
                    String describeView = SystemUtils.describeView(target);
                    int[] original;
                    try {
                        // The original paddings and margins are kept in a view tag, so repeated
                        // inset passes add insets to the originals and do not accumulate. Example:
                        // top padding 8 with a 24 bar gives 32 on every pass, never 56.
                        Object tag = target.getTag(R.id.tag_original_insets);
                        if (tag instanceof int[]) {
                            original = (int[]) tag;
                        } else {
                            original = null;
                        }
                    } catch (Exception e) {
                        // A tag that cannot be read is logged and the originals are captured again
                        // from the view's current values.
                        Log.e("HDevice", "getOrSaveOriginalMarginsPaddings, bad tag in: ".concat(SystemUtils.describeView(target)), e);
                        original = null;
                    }
                    if (original == null) {
                        // paddings left, top, right, bottom, then margins in the same order
                        original = new int[8];
                        original[0] = target.getPaddingLeft();
                        original[1] = target.getPaddingTop();
                        original[2] = target.getPaddingRight();
                        original[3] = target.getPaddingBottom();
                        ViewGroup.LayoutParams params = target.getLayoutParams();
                        // Without margin layout params the four margin slots stay 0.
                        if (params instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams originalMargins = (ViewGroup.MarginLayoutParams) params;
                            original[4] = originalMargins.leftMargin;
                            original[5] = originalMargins.topMargin;
                            original[6] = originalMargins.rightMargin;
                            original[7] = originalMargins.bottomMargin;
                        }
                        target.setTag(R.id.tag_original_insets, original);
                    }
                    // Whether the view has margin params decides how mode 3 falls back and whether
                    // margin modes do anything.
                    boolean hasMargins = target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams;
                    ViewGroup.MarginLayoutParams marginLayoutParams = hasMargins ? (ViewGroup.MarginLayoutParams) target.getLayoutParams() : null;
                    HashSet<Character> marginSides = new HashSet<>();
                    HashSet<Character> paddingSides = new HashSet<>();
                    int topPadding = 0;
                    int topMargin = 0;
                    // Modes 2 and 3 without margins adjust padding; modes 1 and 3 with margins
                    // adjust margin; mode 1 on a view without margin params changes nothing.
                    if (topMode == 2 || (topMode == 3 && !hasMargins)) {
                        topPadding = original[1] + bars.top;
                        // A side is only recorded when its new value differs from the current one,
                        // so a repeated identical inset pass triggers no setPadding or layout
                        // update.
                        if (topPadding != target.getPaddingTop()) {
                            paddingSides.add('T');
                        }
                    } else if ((topMode == 1 || topMode == 3) && hasMargins) {
                        topMargin = original[5] + bars.top;
                        if (topMargin != marginLayoutParams.topMargin) {
                            marginSides.add('T');
                        }
                    }
                    int bottomPadding = 0;
                    int bottomMargin = 0;
                    if (bottomMode == 2 || (bottomMode == 3 && !hasMargins)) {
                        bottomPadding = original[3] + bars.bottom;
                        if (bottomPadding != target.getPaddingBottom()) {
                            paddingSides.add('B');
                        }
                    } else if ((bottomMode == 1 || bottomMode == 3) && hasMargins) {
                        bottomMargin = original[7] + bars.bottom;
                        if (bottomMargin != marginLayoutParams.bottomMargin) {
                            marginSides.add('B');
                        }
                    }
                    int leftPadding = 0;
                    int leftMargin = 0;
                    if (leftMode == 2 || (leftMode == 3 && !hasMargins)) {
                        leftPadding = original[0] + bars.left;
                        if (leftPadding != target.getPaddingLeft()) {
                            paddingSides.add('L');
                        }
                    } else if ((leftMode == 1 || leftMode == 3) && hasMargins) {
                        leftMargin = original[4] + bars.left;
                        if (leftMargin != marginLayoutParams.leftMargin) {
                            marginSides.add('L');
                        }
                    }
                    int rightPadding = 0;
                    int rightMargin = 0;
                    if (rightMode == 2 || (rightMode == 3 && !hasMargins)) {
                        rightPadding = original[2] + bars.right;
                        if (rightPadding != target.getPaddingRight()) {
                            paddingSides.add('R');
                        }
                    } else if ((rightMode == 1 || rightMode == 3) && hasMargins) {
                        rightMargin = original[6] + bars.right;
                        if (rightMargin != marginLayoutParams.rightMargin) {
                            marginSides.add('R');
                        }
                    }
                    if (!paddingSides.isEmpty()) {
                        Log.v("HDevice", "applyInsetsForView: " + describeView + ", set paddings: " + paddingSides);
                        // Sides not recorded keep their current padding, so one setPadding call
                        // changes only the recorded sides.
                        int paddingTop = paddingSides.contains('T') ? topPadding : target.getPaddingTop();
                        int paddingBottom = paddingSides.contains('B') ? bottomPadding : target.getPaddingBottom();
                        if (!paddingSides.contains('L')) {
                            leftPadding = target.getPaddingLeft();
                        }
                        target.setPadding(leftPadding, paddingTop, paddingSides.contains('R') ? rightPadding : target.getPaddingRight(), paddingBottom);
                    }
                    // Margins are written into the existing params and reapplied with
                    // setLayoutParams so the parent lays the view out again.
                    if (marginLayoutParams != null && !marginSides.isEmpty()) {
                        Log.v("HDevice", "applyInsetsForView: " + describeView + ", set margins: " + marginSides);
                        if (marginSides.contains('T')) {
                            marginLayoutParams.topMargin = topMargin;
                        }
                        if (marginSides.contains('B')) {
                            marginLayoutParams.bottomMargin = bottomMargin;
                        }
                        if (marginSides.contains('L')) {
                            marginLayoutParams.leftMargin = leftMargin;
                        }
                        if (marginSides.contains('R')) {
                            marginLayoutParams.rightMargin = rightMargin;
                        }
                        target.setLayoutParams(marginLayoutParams);
                    }
                }
            }
        }
        // Returns CONSUMED, so these insets are not passed on to child views.
        return WindowInsetsCompat.CONSUMED;
    }
    // net.lormelix.util.HActivityResult.OnActivityResult
    @Override
    public final void onActivityResult(Object value, Bundle bundle) {
        File file = (File) this.primary;
        BaseActivity baseActivity = (BaseActivity) this.secondary;
        ActivityResult result = (ActivityResult) value;
        Log.v("ImportExport", "exportData, activity result: " + result);
        Intent intent;
        // Anything but RESULT_OK, or a result without an Intent, counts as cancelled: the export
        // directory is cleaned, the loading dialog closed and a toast shown.
        if (result.getResultCode() != -1 || (intent = result.getData()) == null) {
            ImportExportUtils.cleanImportExportDir();
            DialogHelper.dismissLoading();
            Toast.makeText(AppBase.instance, R.string.canceled, 1).show();
        } else {
            Uri data = intent.getData();
            // A returned Intent without a target URI closes the loading dialog and shows a toast
            // but leaves the export directory as it is.
            if (data == null) {
                DialogHelper.dismissLoading();
                Toast.makeText(AppBase.instance, R.string.save_target_not_selected_correctly_or_unavailable, 1).show();
            } else {
                String localizedString = AppBase.getLocalizedString(R.string.saving);
                DialogHelper.setLoadingMessage(localizedString);
                // The file length is read before the copy starts and passed to the copy task
                // together with the saving message, which the task runs through TaskRunner off
                // this callback.
                long length = file.length();
                TaskRunner.instance.executeAsync(new CopyFileTask(file, data, baseActivity, localizedString, length));
            }
        }
    }
}
