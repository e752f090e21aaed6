/*
 * Periodic background job that checks the database, repairs it where it can, and falls back to a
 * full recovery when the failure is fatal and space allows. schedule() registers one unique weekly
 * request; doWork() passes gates for attempt count, app visibility, a lock and upgrade mode, then
 * branches on the check result. Each branch records an analytics status and, when space is short
 * and sizes are known, shows a low-space warning. Afterwards several caches are cleared and a
 * main-list refresh is queued.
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
 * Worker to check DB.
 */
public class WorkerCheckDB extends WorkerParent{
    public WorkerCheckDB(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Uses a unique name with KEEP, so calling this again leaves an existing schedule and its
     * timing untouched; failures are logged, not thrown.
     */
    public static void schedule(WorkManager wm) {
        Log.v("WorkerCheckDB", "schedule");
        try {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiresDeviceIdle(true);
            builder.setRequiresBatteryNotLow(true);
            builder.setRequiresStorageNotLow(true);
            Constraints constraints = builder.build();
            // Runs at most every 7 days, first after a 1-day delay, and only while idle with
            // battery and storage not low.
            PeriodicWorkRequest wr = new PeriodicWorkRequest.Builder(WorkerCheckDB.class, 7, TimeUnit.DAYS).addTag("WorkerCheckDB")
                    .setConstraints(constraints)
                    .setInitialDelay(1, TimeUnit.DAYS)
                    .build();
            wm.enqueueUniquePeriodicWork("WorkerCheckDB", ExistingPeriodicWorkPolicy.KEEP, wr);
        } catch (Throwable t) {
            Log.e("WorkerCheckDB", "schedule", t);
        }
    }

    @Override
    public final Result doWork() {
        // Past the attempt limit the job reports success, so WorkManager stops retrying and waits
        // for the next period.
        if(isMaxRunAttemptsReached())
            return Result.success();

        // The work is deferred while the app is visible.
        if(isAppVisible())
            return Result.retry();

        // Without the lock the job retries; once taken, it is released in finally on every path,
        // including the upgrade-mode retry below.
        if(!tryAcquireLock(this))
            return Result.retry();
        try{
            if(DBManager.isUpgradeMode()) {//prevent checking of db while running upgrade
                Log.v("WorkerCheckDB", "doWork, isUpgradeMode, retry later");
                return Result.retry();
            }

            long tStart = System.currentTimeMillis();
            // first says whether the check passed; second, read only on failure, says whether the
            // damage is fatal.
            Pair<?, ?> checkResult = DBManager.getInstance().checkAndRepairDatabase();
            Object isFatalUnrepairable = checkResult.second;
            if((Boolean) checkResult.first) {//check ok
                Log.v("WorkerCheckDB", "doWork, DB is OK");
                // Backup tables are dropped only after the check passes.
                DBManager.removeBackupTables(DBManager.getInstance().getConnection());
                AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "ok"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
            }else {//check and repair failed
                Log.w("WorkerCheckDB", "doWork, DB is malformed, repair failed, isFatalUnrepairable: " + isFatalUnrepairable);
                // Space is checked on every failure; second holds the database sizes as a long[]
                // for the warning and may be null, in which case no warning is shown.
                Pair<?, ?> spaceResult = DBManager.getInstance().isSafeSpaceForUpgrade();
                Object dbSizes = spaceResult.second;
                // For a fatal failure without enough space, no recovery is tried: status
                // recover_no_space is logged and the user is warned.
                if((Boolean) isFatalUnrepairable) {//repair impossible, need recover
                    if((Boolean) spaceResult.first) {//enough space
                        if(DBManager.getInstance().recoverDatabase(null)) {
                            Log.v("WorkerCheckDB", "doWork, DB recovered");
                            AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "recovered"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
                        }else {
                            Log.e("WorkerCheckDB", "doWork, recover failed", new Exception("DB recover failed"));
                            AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "recover_failed"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
                        }
                    }else {//not enough space for recover
                        Log.e("WorkerCheckDB", "doWork, recover failed", new Exception("Insufficient space"));
                        AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "recover_no_space"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
                        if (dbSizes != null) {
                            NotificationHelper.showLowSpaceWarning((long[]) dbSizes);
                        }
                    }
                } else {//repair failed, but not fatal
                    // A non-fatal failure only records a status; no further repair is attempted in
                    // this run.
                    if ((Boolean) spaceResult.first) {//enough space
                        AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "check_repair_failed"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
                    } else {//not enough space for repair
                        AnalyticsEvents.logEventParams("worker_check_db", Pair.create("status", "check_repair_no_space"), Pair.create("ms", System.currentTimeMillis() - tStart), Pair.create("hour", TimeUtils.getCurrentHour()));
                        if (dbSizes != null) {
                            NotificationHelper.showLowSpaceWarning((long[]) dbSizes);
                        }
                    }
                }
            }

            // Caches are cleared after all outcomes that reach here, so later reads go to the
            // checked or recovered database.
            GalleryAdapter.clearCache();//clear caches
            GridAdapter.clearCache();
            NotificationStorage.clearPackagesCache();
            AdapterNotifications.clearCache();

            NotificationStorage.enqueueListMainRefresh();
        } catch (Throwable t) {
            // An exception above skips cache clearing and the refresh; it is only logged, the lock
            // is released and the job still reports success, never retry.
            Log.e("WorkerCheckDB", "doWork", t);
        } finally {
            releaseLock();
        }
        return Result.success();
    }
}
