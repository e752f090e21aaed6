package net.lormelix.notiarch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import net.lormelix.util.Log;

/**
 * Lightweight service that ensures the notification listener is running:
 * each start calls {@link NotificationListener#ensureCollectorRunning(android.content.Context)}
 * and then stops the service.
 */
public class NotificationMonitorService extends Service
{
    @Override
    public final void onCreate()
    {
        super.onCreate();
        Log.v("NotificationMonitorService", "onCreate");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("NotificationMonitorService", "onStartCommand");
        NotificationListener.ensureCollectorRunning(this);
        // Stops right after the check. START_NOT_STICKY keeps the system from recreating it after
        // a kill.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent)
    {
        // Only started, never bound.
        return null;
    }
}
