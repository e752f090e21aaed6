/*
 * Biweekly maintenance job that runs three cleanup passes (old remote views, empty items,
 * duplicates) and then vacuums the database when needed. schedule() registers one unique request;
 * doWork() passes the attempt, visibility, lock and upgrade-mode gates before any cleanup. After
 * the passes it vacuums, checkpoints and truncates the write-ahead log for some vacuum results,
 * and logs analytics. The main list is refreshed only when a pass deleted something.
 */
package net.lormelix.notiarch;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.AnalyticsEvents;

import java.util.concurrent.TimeUnit;

import net.lormelix.db.DBManager;
import net.lormelix.util.Log;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.WorkerParent;

/**
 * Worker to vacuum DB and remove duplicate, empty and view items.
 */
public class WorkerDuplicates extends WorkerParent {
    public WorkerDuplicates(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(WorkManager wm) {
        Log.v("WorkerDuplicates", "schedule");
        try {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiresDeviceIdle(true);
            builder.setRequiresBatteryNotLow(true);
            builder.setRequiresStorageNotLow(true);
            Constraints constraints = builder.build();
            // Runs every 14 days, first 2 days after scheduling, only while idle with battery and
            // storage not low.
            PeriodicWorkRequest wr = new PeriodicWorkRequest.Builder(WorkerDuplicates.class, 14, TimeUnit.DAYS).addTag("WorkerDuplicates")
                    .setConstraints(constraints)
                    .setInitialDelay(2, TimeUnit.DAYS)
                    .build();
            wm.enqueueUniquePeriodicWork("WorkerDuplicates", ExistingPeriodicWorkPolicy.KEEP, wr);
        } catch (Throwable t) {
            Log.e("WorkerDuplicates", "schedule", t);
        }
    }

    @Override
    public final Result doWork() {
        if(isMaxRunAttemptsReached())
            return Result.success();

        if(isAppVisible())
            return Result.retry();

        // Without the lock the job retries; once taken, finally releases it on every path,
        // including the upgrade-mode return below.
        if(!tryAcquireLock(this))
            return Result.retry();
        try{
            if(DBManager.isUpgradeMode()) {//prevent checking of db while running upgrade
                Log.v("WorkerDuplicates", "doWork, isUpgradeMode, retry later");
                return Result.retry();
            }

            Log.v("WorkerDuplicates", "doWork");

            long tStart = System.currentTimeMillis();

            // Each pass returns a count of what it deleted, used below for analytics and the
            // refresh decision; removeDuplicates is passed null.
            long deletedViews = NotificationStorage.cleanOldRemoteViews();

            long deletedEmptys = NotificationStorage.cleanEmptys();

            long deletedDuplicates = NotificationStorage.removeDuplicates(null);

            // The vacuum result code picks the next step: for 2 or 3 the write-ahead log is
            // checkpointed and truncated, and any other code skips that.
            int resultVacuum = DBManager.getInstance().vacuumIfNeededCheckpoint(DBManager.getInstance().getConnection());
            if(resultVacuum == 2 || resultVacuum == 3) {
                DBManager.checkpointAndTruncateWal(DBManager.getInstance().getConnection());
            }
            // The vacuum status is logged on every run that reaches here, while the deletion event
            // below needs at least one deletion.
            AnalyticsEvents.logEventParams("worker_vacuum", Pair.create("status", resultVacuum),
                    Pair.create("ms", System.currentTimeMillis() - tStart),
                    Pair.create("hour", TimeUtils.getCurrentHour()));

            // Example: with 0 views, 0 empties and 3 duplicates deleted, both the event and the
            // refresh happen; with all three at 0, neither does.
            if (deletedDuplicates > 0 || deletedEmptys > 0 || deletedViews > 0)
                AnalyticsEvents.logEventParams("worker_duplicates", Pair.create("deleted_emptys",deletedEmptys),
                        Pair.create("deleted_duplicates",deletedDuplicates),
                        Pair.create("deleted_views", deletedViews),
                        Pair.create("ms", System.currentTimeMillis() - tStart),
                        Pair.create("hour", TimeUtils.getCurrentHour()));

            if(deletedDuplicates > 0 || deletedEmptys > 0 || deletedViews > 0)
                NotificationStorage.enqueueListMainRefresh();
        } catch (Throwable t) {
            // Errors are logged only; the lock is released and the job reports success, so a
            // failure waits for the next period.
            Log.e("WorkerDuplicates", "doWork", t);
        } finally {
            releaseLock();
        }
        return Result.success();
    }
}
