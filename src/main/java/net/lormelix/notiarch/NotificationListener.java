/*
 * Receives posted notifications and hands each one, on a background task, to NotificationStorage.
 * When one is stored it saves the current time, cancels the pending last check and queues a main
 * list refresh, and the first connection imports every active notification the same way. For
 * packages in the dismiss preference list it cancels the stored notification and shows a toast,
 * except while the keyguard is locked; those are cancelled when the ACTION_USER_PRESENT receiver
 * fires. A static volatile flag guards the listener API calls, and a disconnect triggers a
 * debounced revival that toggles the component and requests a rebind.
 */
package net.lormelix.notiarch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtil;
import net.lormelix.util.async.TaskRunner;

/**
 * Notification listener service, reads notifications if allowed.
 */
public class NotificationListener extends NotificationListenerService
{
    private static final String TAG = "NotificationListener";
    /**
     * Settings key for the wall-clock time at which a notification was last stored, written on
     * connect import and on each posted notification.
     */
    static final String PREF_LAST_POSTED_TIME = "notification_last_posted_time";
    /**
     * Serializes readActiveNotifications, so the connect import and user-present handling never
     * query the system at the same time.
     */
    private static final Object READ_ACTIVE_LOCK = new Object();
    private BroadcastReceiver userPresentReceiver;
    /**
     * Volatile because lifecycle callbacks write it and background tasks read it; it is checked
     * before each getActiveNotifications and cancelNotification call.
     */
    private static volatile boolean isServiceConnected = false;
    /**
     * Makes the import of active notifications run once per connection; onListenerDisconnected
     * resets it so the next connection imports again.
     */
    private static boolean wasCurrentSaved = false;
    /**
     * Time of the last revival attempt, used by the 10 second debounce in tryReconnectService;
     * zero lets the first attempt through.
     */
    private static long lastRebindTime = 0;
    private static final AtomicBoolean isUpdatingPendingRedacted = new AtomicBoolean(false);
    /**
     * Main-thread handler, because toasts are requested from background tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last toast shown; it is cancelled before a new one so dismiss toasts replace each other
     * instead of queueing.
     */
    private static Toast lastToast;

    public static boolean isConnected()
    {
        return isServiceConnected;
    }

    /**
     * If notification listener is not running, try to kill and revive it.
     */
    public static void ensureCollectorRunning(Context context)
    {
        if(NotificationListener.isConnected())
        {
            Log.v(TAG, "ensureCollectorRunning: collector is running");
            return;
        }

        if(!TimeUtil.hasNotificationAccess())
        {
            Log.w(TAG, "ensureCollectorRunning: no access");
            return;
        }

        Log.v(TAG, "ensureCollectorRunning: collector not running, reviving...");
        // The component is disabled and re-enabled first, then the system is asked to rebind it.
        // SecurityException is logged as an error and any other failure as a warning.
        toggleNotificationListenerService(context);
        try
        {
            requestRebind(new ComponentName(context, NotificationListener.class));
        }
        catch (Throwable t)
        {
            if(t instanceof SecurityException)
            {
                Log.e(TAG, "ensureCollectorRunning", t);
            }
            else
            {
                Log.w(TAG, "ensureCollectorRunning", t);
            }
        }
    }

    public static void toggleNotificationListenerService(Context context)
    {
        Log.v(TAG, "toggleNotificationListenerService");
        try
        {
            // Disabling and then re-enabling the listener component lets the system unbind and
            // bind it again, while DONT_KILL_APP keeps the app's process running.
            ComponentName componentName = new ComponentName(context, NotificationListener.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
            pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        }
        catch (Throwable t)
        {
            if(t instanceof SecurityException)
            {
                Log.e(TAG, "toggleNotificationListenerService", t);
            }
            else
            {
                Log.w(TAG, "toggleNotificationListenerService", t);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate()
    {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // Also called from onListenerConnected; the null check in registerUserPresentReceiver
        // keeps this to a single registration.
        registerUserPresentReceiver();
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        isServiceConnected = false;
        unregisterUserPresentReceiver();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected()
    {
        Log.v(TAG, "onListenerConnected");
        super.onListenerConnected();
        isServiceConnected = true;
        registerUserPresentReceiver();

        // The result of the background import goes to onConnectedPosted on the callback.
        if(!wasCurrentSaved)
        {
            wasCurrentSaved = true;
            TaskRunner.executeThenAccept("NotificationListener, onListenerConnected",
                    this::_latestNotificationTimeInternal,
                    latestPostedTime -> onConnectedPosted((Long) latestPostedTime)
            );
        }
    }

    /**
     * Receives the largest value NotificationStorage.add returned for the imported notifications,
     * or -1 when nothing was stored. Only a stored result saves the time and queues a main list
     * refresh, while cancelLastCheck always runs.
     */
    private static void onConnectedPosted(Long latestPostedTime)
    {
        Log.v(TAG, "onListenerConnected, onPost");
        if(latestPostedTime > -1L)
        {
            SettingsUtils.putLong2(System.currentTimeMillis(), PREF_LAST_POSTED_TIME);
            NotificationStorage.enqueueListMainRefresh();
        }
        NotificationHelper.cancelLastCheck();
    }

    @Override
    public void onListenerDisconnected()
    {
        Log.v(TAG, "onListenerDisconnected");
        isServiceConnected = false;
        wasCurrentSaved = false;
        unregisterUserPresentReceiver();

        // Revival starts right away, limited by the debounce in tryReconnectService.
        tryReconnectService();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Log.v(TAG, "onNotificationPosted");
        // Storage work, and the possible 500 ms wait in proceedNotification, run on a background
        // task rather than the callback thread.
        TaskRunner.ensureAsyncResult("NotificationListener, onNotificationPosted", () -> {
            if(NotificationStorage.canBeAdded(sbn))
            {
                long item = proceedNotification(sbn);
                if(item > -1L)
                {
                    SettingsUtils.putLong2(System.currentTimeMillis(), PREF_LAST_POSTED_TIME);
                    NotificationHelper.cancelLastCheck();
                    NotificationStorage.enqueueListMainRefresh();
                }
            }
            return null;
        });
    }

    @NonNull
    private Long _latestNotificationTimeInternal()
    {
        StatusBarNotification[] snaActive = readActiveNotifications();
        if(snaActive.length == 0)
            return -1L;

        long latestPostedTime = -1L;
        for (StatusBarNotification sbn : snaActive)
        {
            if(NotificationStorage.canBeAdded(sbn))
            {
                long item = proceedNotification(sbn);
                if(item > latestPostedTime)
                {
                    latestPostedTime = item;
                }
            }
        }
        return latestPostedTime;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
    }

    /**
     * Stores the notification first, so it is archived even when its package is set to be
     * dismissed. The return value is NotificationStorage.add's result whether or not the
     * notification is then cancelled.
     */
    private long proceedNotification(StatusBarNotification sbn)
    {
        long item = NotificationStorage.add(sbn);

        String pack = sbn.getPackageName();
        if(NotificationStorage.isPackageInPrefList("NotificationStorage_dismiss_packages", pack))
        {
            // While the keyguard is locked the notification stays; dismissPendingDismissPackages
            // cancels it once ACTION_USER_PRESENT arrives.
            if(SystemUtils.isKeyguardLocked())
            {
                Log.v(TAG, "proceedNotification, keyguard, deferring cancelNotification: " + pack);
                return item;
            }
            Log.v(TAG, "proceedNotification, should be dismissed: " + pack);

            try
            {
                Thread.sleep(500L);
            }
            catch (Throwable ignored) {}

            try
            {
                // Checked after the wait, because the service may have disconnected during it.
                if(!isServiceConnected)
                {
                    Log.v(TAG, "proceedNotification, cancelNotification skipped: service disconnected");
                }
                else
                {
                    cancelNotification(sbn.getKey());
                    // The toast shows the package name unless the stored package record has a
                    // non-empty custom title; ensureSingleCall is keyed by package name.
                    String title = sbn.getPackageName();
                    DBDataItem packagesItem = (DBDataItem) TaskRunner.ensureSingleCall("getOrAddPackageByName, " + sbn.getPackageName(),
                            () -> NotificationStorage.getOrAddPackageByName(sbn.getPackageName(), null, null));
                    if(packagesItem != null)
                    {
                        String customTitle = packagesItem.getString("title");
                        if(!TextUtils.isEmpty(customTitle))
                            title = customTitle;
                    }
                    showToastSafe(AppBase.getLocalizedString(R.string.notifications_dismiss_toast) + "\n(" + title + ")");
                }
            }
            catch (Throwable t)
            {
                // After a disconnect the failure is logged only at verbose level.
                if(isServiceConnected)
                {
                    Log.w(TAG, "proceedNotification, cancelNotification", t);
                }
                else
                {
                    Log.v(TAG, "proceedNotification, cancelNotification failed, service disconnected: " + t.getMessage());
                }
            }
        }

        return item;
    }

    /**
     * Returns an empty array instead of null when disconnected or when every read fails. Holding
     * the lock, it tries up to four reads, waiting 300 ms before the first and 800 ms after each
     * failure, and stops at once on SecurityException or disconnect. In the worst case that adds
     * up to 300 + 4 × 800 = 3500 ms of sleeping.
     */
    @NonNull
    public StatusBarNotification[] readActiveNotifications()
    {
        if(!isServiceConnected)
        {
            Log.v(TAG, "readActiveNotifications, service not connected, skipping");
            return new StatusBarNotification[0];
        }

        synchronized (READ_ACTIVE_LOCK)
        {
            // Checked again inside the lock, because the connection may have dropped while this
            // thread waited for it.
            if(!isServiceConnected)
            {
                Log.v(TAG, "readActiveNotifications, service disconnected before lock, skipping");
                return new StatusBarNotification[0];
            }

            StatusBarNotification[] snaActive = null;
            Throwable lastErr = null;
            for (int i = 0; i < 4; i++)
            {
                if(!isServiceConnected)
                {
                    Log.v(TAG, "readActiveNotifications, service disconnected during retry, skipping");
                    return new StatusBarNotification[0];
                }

                try
                {
                    if(i == 0)
                        Thread.sleep(300L);
                }
                catch (Throwable ignored) {}

                try
                {
                    snaActive = getActiveNotifications();
                    Log.v(TAG, "readActiveNotifications: " + (snaActive != null? snaActive.length : "null"));
                    // errors of earlier attempts are not reported once a read succeeds
                    lastErr = null;
                    break;
                }
                catch (Throwable t)
                {
                    lastErr = t;
                    Log.e(TAG, "readActiveNotifications, attempt: " + (i + 1), t);
                    if(t instanceof SecurityException || !isServiceConnected)
                    {
                        Log.w(TAG, "readActiveNotifications, invalid binder token or service disconnected, breaking retry loop");
                        break;
                    }
                    try
                    {
                        Thread.sleep(800L);
                    }
                    catch (Throwable ignored) {}
                }
            }

            if(lastErr != null)
            {
                if(!isServiceConnected || lastErr instanceof SecurityException)
                {
                    Log.e(TAG, "readActiveNotifications, service disconnected / unbound", lastErr);
                }
                else
                {
                    Log.w(TAG, "readActiveNotifications", lastErr);
                }
            }

            return snaActive != null ? snaActive : new StatusBarNotification[0];
        }
    }

    /**
     * Cancels active notifications of packages in the dismiss list, skipping null entries. A
     * disconnect ends the whole pass, leaving later entries untouched, while a failed cancel is
     * logged and the loop moves on.
     */
    public void dismissPendingDismissPackages(StatusBarNotification[] snaActive)
    {
        if(snaActive == null)
            return;

        for (StatusBarNotification sba : snaActive)
        {
            if(sba == null)
                continue;

            String pack = sba.getPackageName();
            if(!NotificationStorage.isPackageInPrefList("NotificationStorage_dismiss_packages", pack))
                continue;

            try
            {
                if(!isServiceConnected)
                {
                    Log.v(TAG, "dismissPendingDismissPackages, cancelNotification skipped: service disconnected");
                    return;
                }

                Log.v(TAG, "dismissPendingDismissPackages: " + pack);
                cancelNotification(sba.getKey());
            }
            catch (Throwable t)
            {
                Log.e(TAG, "dismissPendingDismissPackages, cancelNotification", t);
            }
        }
    }

    private void registerUserPresentReceiver()
    {
        if(userPresentReceiver != null)
            return;

        // onReceive runs on the main thread, so the read and the cancels are moved to a background
        // task.
        userPresentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // dismissals deferred while the keyguard was shown are done once the user is present
                TaskRunner.ensureAsyncResult("NotificationListener, onUserPresent", () -> {
                    dismissPendingDismissPackages(readActiveNotifications());
                    return null;
                });
            }
        };

        try
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(userPresentReceiver, filter);
            Log.v(TAG, "registerUserPresentReceiver");
        }
        catch (Throwable t)
        {
            Log.w(TAG, "registerUserPresentReceiver", t);
        }
    }

    private void unregisterUserPresentReceiver()
    {
        if(userPresentReceiver == null)
            return;

        try
        {
            unregisterReceiver(userPresentReceiver);
            Log.v(TAG, "unregisterUserPresentReceiver");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "unregisterUserPresentReceiver", t);
        }
        // Cleared even when unregistering fails, so a later registerUserPresentReceiver creates
        // and registers a fresh receiver.
        userPresentReceiver = null;
    }

    /**
     * Must run on the main thread; showToastSafe ensures that by posting through handler.
     */
    private static void showToastOn(NotificationListener listener, String text)
    {
        try
        {
            if(lastToast != null)
                lastToast.cancel();
            lastToast = Toast.makeText(listener.getApplicationContext(), text, Toast.LENGTH_SHORT);
            lastToast.show();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "showToastSafe", t);
        }
    }

    private void showToastSafe(String text)
    {
        handler.post(() -> showToastOn(NotificationListener.this, text));
    }

    /**
     * Allows one attempt per 10000 ms: after an attempt at t, a call at t + 4000 is skipped and
     * one at t + 10000 goes through. The time is recorded before ensureCollectorRunning, so an
     * attempt that returns early still starts the window.
     */
    public void tryReconnectService()
    {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRebindTime < 10000)
        {
            Log.v(TAG, "tryReconnectService, skipped, debounced");
            return;
        }

        Log.v(TAG, "tryReconnectService");
        lastRebindTime = currentTime;
        ensureCollectorRunning(getApplicationContext());
    }

    /**
     * Returns the shared AtomicBoolean itself, so a change made by any caller is seen by all of
     * them.
     */
    public static AtomicBoolean getUpdatingPendingRedacted()
    {
        return isUpdatingPendingRedacted;
    }
}
