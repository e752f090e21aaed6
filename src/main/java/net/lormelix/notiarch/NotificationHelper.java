/*
 * Builds and posts app notifications through a ContextWrapper around the given context. The
 * constructor stores the channel id and name in static fields shared by every instance and, on API
 * 26 and later, creates that channel if it does not exist yet. showNotification posts to that
 * channel using the tag's hash code as the notification id, and cancelLastCheck reuses that id to
 * remove the WorkerCheckLast notification. The static helpers construct a helper with a null id
 * and name, which also resets the shared fields so the default channel is used.
 */
package net.lormelix.notiarch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtil;

public final class NotificationHelper extends ContextWrapper
{
    private static final String TAG = "NotificationUtils";

    /**
     * Filled lazily by getManager and null until then, so read it through that method.
     */
    public NotificationManager manager;
    public static String notificationsTitle; //cached title, used as channel name if none is set
    /**
     * These are static, so each construction overwrites the values seen by all instances; a null
     * id means the channel 'default' and a null name means the cached notifications title.
     */
    public static String channelId, channelName;

    public NotificationHelper(Context context, @Nullable String id, @Nullable String name)
    {
        super(context);
        notificationsTitle = AppBase.getLocalizedString(R.string.title_notifications);
        channelId = id;
        channelName = name;

        // Channels exist only from API 26 on; older versions post without one, so no setup is done
        // here.
        if(Build.VERSION.SDK_INT < 26)
            return;

        // An existing channel is left untouched, so the settings below reach only newly created
        // channels.
        if(getManager().getNotificationChannel(channelId != null ? channelId : "default") == null)
        {
            Log.v(TAG, "initChannels, create channel: " + (channelId != null ? channelId : "default"));
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId != null ? channelId : "default",
                            channelName != null ? channelName : notificationsTitle,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setLightColor(getColor(R.color.colorPrimary));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(notificationChannel);
        }
        else Log.v(TAG, "initChannels, channel '" + (channelId != null ? channelId : "default") + "' exists, cancel");
    }

    public static void cancelLastCheck()
    {
        // The null id and name point this helper at the default channel, although only its manager
        // is needed for cancelling.
        NotificationHelper helper = new NotificationHelper(AppBase.instance, null, null);
        Log.v(TAG, "cancelInternal, " + "WorkerCheckLast");
        // This id matches the one showNotification uses for the WorkerCheckLast tag, because both
        // hash the same string.
        helper.getManager().cancel("WorkerCheckLast".hashCode());
    }

    /**
     * Show notification warning about low space available to be able to check/parse database
     */
    public static void showLowSpaceWarning(long[] spaceData)
    {
        // spaceData must hold at least three values: index 0 is the data size, 1 the usable space
        // and 2 the required space, each formatted as a file size.
        String msg = AppBase.getLocalizedString(R.string.not_enough_space_to_safely_process) + "\n"
                + AppBase.getLocalizedString(R.string.required_space) + ": " + SystemUtils.formatFileSize(spaceData[2])
                + ", " + AppBase.getLocalizedString(R.string.usable_space) + ": " + SystemUtils.formatFileSize(spaceData[1])
                + "\n(" + AppBase.getLocalizedString(R.string.data_size) + ": " + SystemUtils.formatFileSize(spaceData[0]) + ")";
        // Posting under the fixed tag NotificationUtils means a later warning replaces the earlier
        // one instead of stacking, since the tag's hash is the notification id.
        new NotificationHelper(AppBase.instance, null, null).showNotification("NotificationUtils", AppBase.getLocalizedString(R.string.database_check),
                msg, null, null, null, NotificationCompat.PRIORITY_DEFAULT);
    }

    public NotificationManager getManager()
    {
        if(manager == null)
        {
            Log.v(TAG, "getManager");
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Show a notification
     * @param tag tag id for notification
     * @param title title in notification
     * @param text text body in notification
     * @param tickerText text for ticker (when new noti arrives)
     * @param bigText sub text for notification
     * @param pictureBmp picture shown in expanded notification
     * @param priority notification priority
     */
    public void showNotification(@NonNull String tag, @NonNull String title, @NonNull String text,
                                  @Nullable String tickerText, @Nullable String bigText, @Nullable Bitmap pictureBmp, int priority)
    {
        Log.v(TAG, "notification");
        Intent notificationIntent = new Intent(AppBase.instance, AMain.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("source", "notification");
        // The request code is the tag's hash, so each tag keeps its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppBase.instance, tag.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId != null ? channelId : "default");
        builder.setColor(AppBase.instance.getColor(R.color.colorPrimary));
        builder.setContentTitle(title);
        // The title serves as the ticker by default and is replaced below only by a non-empty
        // tickerText.
        builder.setTicker(title);
        builder.setContentText(text);
        // The big-text style shows the full message when expanded; a given picture replaces this
        // style below.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setSmallIcon(IconCompat.createWithResource(getResources(), getPackageName(), R.drawable.ic_notification));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(priority);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setWhen(0);
        if(!TextUtils.isEmpty(tickerText))
            builder.setTicker(tickerText);

        if(!TextUtils.isEmpty(bigText))
            builder.setSubText(bigText);

        if(pictureBmp != null)
        {
            NotificationCompat.BigPictureStyle niStyle =
                    new NotificationCompat.BigPictureStyle();
            niStyle.bigPicture(pictureBmp);
            builder.setStyle(niStyle);
        }

        // The WorkerCheckLast notification gets two actions, one opening the notification-listener
        // settings and one the battery-optimization screen; every other tag gets a single action
        // that opens ASettings. Their fixed request codes 3, 4 and 5 keep these pending intents
        // apart.
        if(tag.equals("WorkerCheckLast"))
        {
            String title1 = AppBase.getLocalizedString(R.string.permissions);
            builder.addAction(0, title1, PendingIntent.getActivity(AppBase.instance, 5, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            String title2 = AppBase.getLocalizedString(R.string.noti_battery_optimization_title);
            builder.addAction(0, title2, PendingIntent.getActivity(AppBase.instance, 4, TimeUtil.getBatteryOptimizationIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        else
        {
            String title1 = AppBase.getLocalizedString(R.string.title_settings);
            Intent settingsIntent = new Intent(AppBase.instance, ASettings.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingsIntent.putExtra("source", "notification");
            builder.addAction(0, title1, PendingIntent.getActivity(AppBase.instance, 3, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        // These flags are or-ed in after build, so they add to what the builder set rather than
        // replacing it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;

        // The same tag gives the same id, so a repeat call updates the shown notification instead
        // of adding a new one.
        getManager().notify(tag.hashCode(), notification);
    }
}
