/*
 * Base worker offering shared guards that subclasses can call before doing work: a retry ceiling,
 * a check on whether the app UI is showing, and one process-wide lock that serializes maintenance
 * jobs. The lock is static, so every worker on every thread competes for the same instance.
 * tryAcquireLock never waits, and releaseLock unlocks only when the calling thread holds the lock,
 * so it can sit in a finally block even after a failed acquire. showBusyToast tells the user that
 * a sync is running.
 */
package net.lormelix.util.async;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.locks.ReentrantLock;

import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

public class WorkerParent extends Worker {
    /**
     * Reentrant, so a thread that already holds it can take it again; each take needs its own
     * release.
     */
    public static final ReentrantLock maintenanceLock = new ReentrantLock();

    public WorkerParent(@NonNull Context context, @NonNull WorkerParameters workerParam) {
        super(context, workerParam);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }

    /**
     * Checks whether the worker has been retried too many times.
     * @return true if the max run attempts are reached
     */
    public final boolean isMaxRunAttemptsReached() {
        // WorkManager counts earlier attempts from 0, so the ninth run sees 8 and gives up.
        final int retry = getRunAttemptCount();
        if(retry >= 8) {
            Log.v(getClass().getSimpleName(), "isMaxRunAttemptsReached: " + retry + ", giving up until next cycle");
            return true;
        }
        return false;
    }

    /**
     * Checks whether the app is currently visible to the user.
     * @return true if app is visible
     */
    public final boolean isAppVisible() {
        // The method only reports and logs; postponing or rescheduling is left to the caller.
        if(AppBase.isResumed()){
            Log.v(getClass().getSimpleName(), "isAppVisible, retry later");
            return true;
        }
        return false;
    }

    /**
     * @param workerParent worker
     * @return true if acquired
     */
    public static boolean tryAcquireLock(WorkerParent workerParent) {
        // tryLock returns at once: true if the lock was free or already held by this thread, false
        // if another thread owns it.
        if(!maintenanceLock.tryLock()) {
            Log.v(workerParent.getClass().getSimpleName(), "tryAcquireMaintenanceLock, BUSY, retry later");
            return false;
        }
        return true;
    }

    public static void releaseLock() {
        // unlock on a lock this thread does not own throws IllegalMonitorStateException, which
        // this check avoids.
        if (maintenanceLock.isHeldByCurrentThread())
            maintenanceLock.unlock();
    }

    public static void showBusyToast() {
        CharSequence sequence = TextUtils.concat(
                AppBase.getLocalizedString(R.string.service_temp_unavailable), "\n",
                AppBase.getLocalizedString(R.string.sync_in_progress));
        // Toast.makeText needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(AppBase.getAppContext(), sequence, Toast.LENGTH_SHORT).show();
    }
}
