/*
 * Periodic job that restarts notification collection when no notification has been recorded for
 * three hours. doWork() reads the last posted time and does nothing if it was never set or is
 * recent. Otherwise it starts NotificationMonitorService, and if that call throws it falls back to
 * ensureCollectorRunning.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.content.Intent;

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

/**
 * Worker that restarts NotificationMonitorService when no notification was posted recently.
 */
public class WorkerTryReconnect extends WorkerParent {

    public WorkerTryReconnect(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(WorkManager wm) {
        Log.v("WorkerTryReconnect", "schedule");
        try {
            // No constraints apply, and the first run comes 10 minutes after scheduling, then
            // every 3 hours.
            PeriodicWorkRequest wr = new PeriodicWorkRequest.Builder(WorkerTryReconnect.class, 3, TimeUnit.HOURS).addTag("WorkerTryReconnect")
                    .setInitialDelay(10, TimeUnit.MINUTES)
                    .build();
            wm.enqueueUniquePeriodicWork("WorkerTryReconnect", ExistingPeriodicWorkPolicy.KEEP, wr);
        } catch (Throwable t) {
            Log.e("WorkerTryReconnect", "schedule", t);
        }
    }

    /**
     * Unlike the other workers, doWork uses no attempt, visibility or lock gates and returns
     * success on every path.
     */
    @Override
    public final Result doWork() {
        long THREE_HOURS = 1000 * 60 * 60 * 3;

        Result result = Result.success();

        long time = SettingsUtils.getLong2("notification_last_posted_time");
        // A stored time of 0 is treated as never set, so nothing is restarted.
        if(time == 0) {
            Log.v("WorkerTryReconnect", "doWork, last time never set, cancel");
            return result;
        }
        Log.v("WorkerTryReconnect", "doWork, last notification time: " + TimeUtils.formatDateTime(time));

        // Example: a last post 2 hours ago is newer than now minus 3 hours, so nothing starts; at
        // 4 hours the service start is tried.
        if(time > System.currentTimeMillis() - THREE_HOURS) {
            Log.v("WorkerTryReconnect", "doWork, last time is quite ok, cancel");
            return result;
        }

        try {
            // startService can throw, for example when background service starts are not allowed;
            // the fallback then asks NotificationListener to keep the collector running.
            AppBase.getInstance().startService(new Intent(AppBase.getInstance(), NotificationMonitorService.class));
        } catch (Throwable t) {
            Log.w("WorkerTryReconnect", "doWork, startService failed, fallback to ensureCollectorRunning", t);
            NotificationListener.ensureCollectorRunning(getApplicationContext());
        }

        return result;
    }
}
