/*
 * Keeps app-wide helpers for a notification archive. On start it prunes stored records older than
 * 14 days and starts startup work in the background, and on severe memory trim it drops cached
 * pending intents. A static map of PendingIntents, capped at 1000 entries, lets
 * openNotificationFromItem replay a notification's own action. When no entry is found or sending
 * fails, it falls back to openApp. formatRelativeDate caches localized day labels per locale.
 * shareNotificationItem builds share text off the main thread before opening a chooser.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.TaskRunner;

public class App extends AppBase
{
    /**
     * Holds notification PendingIntents by key so an archived item can fire its original action
     * later. addPendingIntent writes it, openNotificationFromItem reads and prunes it, and a
     * severe memory trim empties it.
     */
    public static final ConcurrentHashMap<String, PendingIntent> pendingIntents = new ConcurrentHashMap<>();
    /**
     * Locale the cached labels below were loaded for; it is null until the first
     * formatRelativeDate call, which forces the first load.
     */
    public static Locale currentLocale;
    public static String todayLabel;
    public static String tomorrowLabel;
    public static String yesterdayLabel;
    public static String inXDaysLabel;

    /**
     * Inserts or replaces the entry, then trims the map back to 1000 entries, so a put that brings
     * the size to 1003 removes three. Removal follows the map's iteration order, which for
     * ConcurrentHashMap is not insertion order, so the dropped keys are not necessarily the
     * oldest.
     */
    public static void addPendingIntent(String key, PendingIntent pendingIntent)
    {
        pendingIntents.put(key, pendingIntent);

        int size = pendingIntents.size();
        Log.v("App", "addToPendingMap: " + key + ", size: " + size);

        if(size > 1000)
        {
            Iterator<Map.Entry<String, PendingIntent>> iterator = pendingIntents.entrySet().iterator();
            while(size > 1000 && iterator.hasNext())
            {
                try
                {
                    iterator.next();
                    iterator.remove();
                }
                catch (Exception ignored) {}
                // The local count drops even when remove throws, so the loop stops once the count
                // reaches 1000 instead of spinning.
                --size;
            }
        }
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();

        AppBase.versionName = "1.6.22";
        AppBase.schemaVersion = 2269;
        Log.v("App", "onCreate, APP_VERSION: " + AppBase.versionName + ", INT: " + AppBase.schemaVersion);

        cacheVersion = getResources().getInteger(R.integer.targetStore);

        // Order matters: local dates and notifications older than 14 days go first, so packages
        // left with no notifications by that purge are removed in the same pass.
        TaskRunner.ensureAsyncResult("App, onCreate", () -> {
            NotificationStorage.deleteLocalDateOlderThanDays(14);
            NotificationStorage.deleteNotificationsOlderThanDays(14);
            NotificationStorage.deletePackagesWithNoNotifications();
            return null;
        });
        // Start-up work off the main thread: crash keys, analytics user properties, version check.
        TaskRunner.ensureAsyncResult("App, onCreate, startup", new AppStartupTask(this));
    }

    @Override
    public final void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only severe trim levels clear the cache; after that openNotificationFromItem finds no
        // PendingIntent and launches the app instead.
        if(AppBase.isTrimLevelSevere(level))
        {
            Log.v("App", "onTrimMemory, level: " + level);
            TaskRunner.ensureAsyncResult("App, onTrimMemory", () -> {
                try{pendingIntents.clear();}catch(Throwable t) {Log.w("App", "onTrimMemory, pendingIntents", t);}
                return null;
            });
            TaskRunner.ensureAsyncResult("App, onTrimMemory, caches", new AppStartupTask());
        }
    }

    /**
     * Returns TimeUtils' relative text built from the cached labels. The labels are reloaded only
     * when the system locale differs from the one they were loaded for, so a language change shows
     * on the next call.
     */
    public static String formatRelativeDate(long timestamp)
    {
        Locale newLocale = SystemUtils.getCurrentLocale();
        if(currentLocale == null || !currentLocale.equals(newLocale))
        {
            currentLocale = newLocale;
            todayLabel = getLocalizedString(R.string.today);
            tomorrowLabel = getLocalizedString(R.string.tomorrow);
            yesterdayLabel = getLocalizedString(R.string.yesterday);
            inXDaysLabel = getLocalizedString(R.string.inXdays);
            getLocalizedString(R.string.at_hour);
        }

        return TimeUtils.formatRelativeDate(timestamp, currentLocale, todayLabel, tomorrowLabel, yesterdayLabel, inXDaysLabel);
    }

    public static void openApp(Context context, String app)
    {
        Log.v("App", "openApp: " + app);

        // Stays false unless an activity was actually started, so an empty package name, a missing
        // launch intent or an exception all end in the "can not run" toast.
        boolean runNow = false;
        if(!TextUtils.isEmpty(app))
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(app);

                if(intent != null)
                {
                    context.startActivity(intent);
                    runNow = true;
                }
                // Logged whenever no exception occurred, including when the package had no launch
                // intent.
                com.google.common.util.concurrent.AnalyticsEvents.logEventParams("open_app", androidx.core.util.Pair.create("app", app));
            }
            catch (Throwable t)
            {
                Log.e("App", "openApp", t);
            }
        }

        if(!runNow)
        {
            Toast.makeText(AppBase.getInstance(), AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openNotificationFromItem(Context context, DBDataItem item, DBDataItem itemPackage)
    {
        // Without the package record neither the PendingIntent key nor the fallback package name
        // can be built, so the user only gets a toast.
        if(itemPackage == null)
        {
            Log.w("App", "openNotificationFromItem, null, packageItem: " + itemPackage + (isDebuggable() ? ", item: " + item : ""));
            Toast.makeText(context, AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_SHORT).show();
            return;
        }

        // The lookup hits only if the PendingIntent was stored under the same key built from
        // origin id, package name and posting time.
        String pendingIntentKey = NotificationStorage.makeNotificationKey(
                item.getInt("originId"),
                itemPackage.getStringOrEmpty("package"),
                item.getLong("time"));

        PendingIntent pi = pendingIntents.get(pendingIntentKey);
        Log.v("App", "openNotificationFromItem, pi: " + pi);
        if(pi != null)
        {
            try
            {
                Bundle opts = null;
                int sdk = Build.VERSION.SDK_INT;

                // From API 34 the options carry a background activity start mode and go through
                // send(Bundle), which exists only from that level. API 33 uses
                // setPendingIntentBackgroundActivityLaunchAllowed with the long send overload.
                // Older levels send without options.
                if(sdk >= 34)
                {
                    ActivityOptions options = ActivityOptions.makeBasic();

                    if(sdk >= 35)
                    {
                        options.setPendingIntentBackgroundActivityStartMode(3);
                    }
                    else
                    {
                        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                    }

                    opts = options.toBundle();
                }
                else if(sdk == 33)
                {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setPendingIntentBackgroundActivityLaunchAllowed(true);
                    opts = options.toBundle();
                }

                if(opts != null)
                {
                    Log.dumpBundle("App", opts);

                    if(sdk >= 34)
                        pi.send(opts);
                    else
                        pi.send(null, 0, null, null, null, null, opts);
                }
                else
                {
                    pi.send();
                }
            }
            catch (Exception e)
            {
                // A cancelled PendingIntent can never be sent again, so its entry is removed
                // before falling back. Other failures keep the entry and just launch the app.
                if(e instanceof PendingIntent.CanceledException)
                {
                    Log.v("App", "openNotificationFromItem, pi already canceled or useless");
                    pendingIntents.remove(pendingIntentKey);

                    openApp(context, itemPackage.getStringOrEmpty("package"));
                    return;
                }

                Log.e("App", "openNotificationFromItem, pi", e);
                openApp(context, itemPackage.getStringOrEmpty("package"));
                return;
            }

            com.google.common.util.concurrent.AnalyticsEvents.logEventParams("open_noti", androidx.core.util.Pair.create("app", itemPackage.getStringOrEmpty("package")));
            return;
        }

        openApp(context, itemPackage.getStringOrEmpty("package"));
    }

    public static void shareNotificationItem(Activity ctx, DBDataItem item, DBDataItem itemPackage)
    {
        DialogHelper.showLoading(ctx, AppBase.getLocalizedString(R.string.wait));
        // Read up front; it is null when itemPackage is null, and then no EXTRA_TITLE is set.
        String packageTitle = itemPackage != null? itemPackage.getString("title"): null;
        // makeShareText runs in the background, and the callback opens the chooser or shows a
        // toast when the text is null.
        TaskRunner.executeThenAccept("App, shareNotificationItem",
                () -> NotificationStorage.makeShareText(item),
                shareText -> {
                    try
                    {
                        if(shareText != null)
                        {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, (String) shareText);
                            shareIntent.setType("text/plain");
                            if(packageTitle != null)
                                shareIntent.putExtra(Intent.EXTRA_TITLE, packageTitle);
                            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_notification_view)));
                        }
                        else
                            Toast.makeText(ctx, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }
                    catch (Throwable t)
                    {
                        Log.e("App", "shareNotificationItem", t);
                    }
                    // Sits outside the try, so the loading dialog closes after success, a null
                    // text or a failed startActivity alike.
                    DialogHelper.dismissLoading();
                });
    }
}
