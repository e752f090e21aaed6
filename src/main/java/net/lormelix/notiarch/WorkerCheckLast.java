/*
 * Daily job that warns the user when no notification has been recorded for more than a day.
 * schedule() registers one unique request; doWork() passes the same attempt, visibility and lock
 * gates as the other workers. It then waits until the device has been up ten minutes and returns
 * early if no time was ever recorded or an upgrade is running. Otherwise it trims storage by its
 * limits and either cancels a previous warning or posts a new one.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.WorkerParent;
import net.lormelix.db.DBManager;

/**
 * Worker to check and alert if last notification is too old.
 */
public class WorkerCheckLast extends WorkerParent {

    public WorkerCheckLast(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(WorkManager wm) {
        Log.v("WorkerCheckLast", "schedule");
        try {
            Constraints.Builder builder = new Constraints.Builder();
            // Requires an idle device and battery not low, but not storage not low.
            builder.setRequiresDeviceIdle(true);
            builder.setRequiresBatteryNotLow(true);
            Constraints constraints = builder.build();
            // Runs every 24 hours, first 6 hours after scheduling.
            PeriodicWorkRequest wr = new PeriodicWorkRequest.Builder(WorkerCheckLast.class, 24, TimeUnit.HOURS).addTag("WorkerCheckLast")
                    .setConstraints(constraints)
                    .setInitialDelay(6, TimeUnit.HOURS)
                    .build();
            wm.enqueueUniquePeriodicWork("WorkerCheckLast", ExistingPeriodicWorkPolicy.KEEP, wr);
        } catch (Throwable t) {
            Log.e("WorkerCheckLast", "schedule", t);
        }
    }

    @Override
    public final Result doWork() {
        if(isMaxRunAttemptsReached())
            return Result.success();

        if(isAppVisible())
            return Result.retry();

        if(!tryAcquireLock(this))
            return Result.retry();

        try{
            final long TEN_MINUTES = 1000 * 60 * 10;
            final long DAY = 1000 * 60 * 60 * 24;

            // uptimeMillis counts from boot and stops during deep sleep, so this passes only after
            // ten minutes of awake time.
            long bootUptime = SystemClock.uptimeMillis();
            // Shortly after boot the job retries rather than judging the last time.
            if(bootUptime < TEN_MINUTES) {//trying too soon after device boot
                Log.v("WorkerCheckLast", "doWork, too early after boot (" + bootUptime + "), cancel");
                return Result.retry();
            }

            long time = SettingsUtils.getLong2("notification_last_posted_time");
            // A stored time of 0 is treated as never set, and the job ends without a warning.
            if(time == 0) {
                Log.v("WorkerCheckLast", "doWork, last time never set, cancel");
                return Result.success();
            }
            if(DBManager.isUpgradeMode()) {//prevent checking of db while running upgrade
                Log.v("WorkerCheckLast", "doWork, isUpgradeMode, retry later");
                return Result.retry();
            }
            Log.v("WorkerCheckLast", "doWork, last notification time: " + TimeUtils.formatDateTime(time));

            // Cleanup runs before the age test, so it happens on every run that gets this far,
            // warned or not.
            NotificationStorage.cleanByLimits();

            // Example: a last post 23 hours ago is above now minus 24 hours, so the earlier
            // warning is cancelled; at 25 hours the warning below is shown instead.
            if(time > System.currentTimeMillis() - DAY) {//last notification is recent enough
                Log.v("WorkerCheckLast", "doWork, last time is ok, cancel");
                NotificationHelper.cancelLastCheck();
                return Result.success();
            }

            NotificationHelper nh = new NotificationHelper(AppBase.getInstance(), null, null);
            nh.showNotification("WorkerCheckLast", AppBase.getLocalizedString(R.string.noti_check_last_title),
                    AppBase.getLocalizedString(R.string.noti_check_last_text), null, null, null, 2);
        } catch (Throwable t) {
            // Errors are only logged; the lock is released in finally and the run still counts as
            // success.
            Log.e("WorkerCheckLast", "doWork", t);
        } finally {
            releaseLock();
        }
        return Result.success();
    }
}
