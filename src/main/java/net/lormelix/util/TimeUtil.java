package net.lormelix.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * System settings screens and checks the settings, main screen and collector call: notification
 * listener access, notification permission, battery optimisation, language choice.
 */
public abstract class TimeUtil
{
    public static final String TAG = "TimeUtil";

    public static Calendar now()
    {
        return Calendar.getInstance();
    }

    /**
     * true when this app is among the enabled notification listeners. The setting is read on
     * every call: NotificationManagerCompat keeps the last non-null value in a static cache.
     */
    public static boolean hasNotificationAccess()
    {
        Context context = AppBase.instance;
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if(enabled == null)
            return false;
        for(String name : enabled.split(":"))
        {
            ComponentName component = ComponentName.unflattenFromString(name);
            if(component != null && context.getPackageName().equals(component.getPackageName()))
                return true;
        }
        return false;
    }

    public static boolean isNotificationAccessGranted()
    {
        return hasNotificationAccess();
    }

    /** Opens the listener's own access screen where the system has one, else the list of listeners. */
    public static void openNotificationListenerSettings(Activity activity, String listenerClassName)
    {
        if(activity == null || activity.isFinishing())
            return;
        Intent intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, new ComponentName(activity.getPackageName(), listenerClassName).flattenToString());
        }
        else
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        Log.v(TAG, "openNotificationListenerSettings: " + intent);
        try
        {
            activity.startActivity(intent);
        }
        catch(Throwable e)
        {
            Log.w(TAG, "openNotificationListenerSettings", e);
            try
            {
                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
            catch(Throwable e2)
            {
                Log.e(TAG, "openNotificationListenerSettings", e2);
            }
        }
    }

    /** Opens the notification settings of one app; falls back to that app's details screen. */
    public static void openAppNotificationSettings(Activity activity, String packageName)
    {
        if(activity == null || activity.isFinishing())
            return;
        Intent intent = appNotificationSettingsIntent(packageName);
        try
        {
            activity.startActivity(intent);
        }
        catch(Throwable e)
        {
            Log.w(TAG, "openAppNotificationSettings", e);
            SystemUtils.openAppSettings(activity, packageName);
        }
    }

    /** true when the system still applies battery optimisation to this app */
    public static boolean isBatteryOptimizable()
    {
        PowerManager pm = (PowerManager) AppBase.instance.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(AppBase.instance.getPackageName());
    }

    /** Asks the system to stop optimising this app. */
    public static Intent getBatteryOptimizationIntent()
    {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + AppBase.instance.getPackageName()));
        return intent;
    }

    /** The list of apps and their battery optimisation. */
    public static Intent getBatterySettingsIntent()
    {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    /** The system's battery usage screen; the optimisation list when that is missing. */
    public static void openPowerSettings(Activity activity)
    {
        if(activity == null || activity.isFinishing())
            return;
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        }
        catch(Throwable e)
        {
            Log.w(TAG, "openPowerSettings", e);
            try
            {
                activity.startActivity(getBatterySettingsIntent());
            }
            catch(Throwable e2)
            {
                Log.e(TAG, "openPowerSettings", e2);
            }
        }
    }

    /**
     * Startup check: runs onGranted when notifications may be posted, otherwise shows the dialog
     * that explains the missing permission and leads to this app's notification settings.
     */
    public static void show(Activity activity, HActivityResult launcher, Runnable onGranted)
    {
        if(HPermissions.hasPostNotificationPermission())
        {
            if(onGranted != null)
                onGranted.run();
            return;
        }
        if(activity == null || activity.isFinishing())
            return;
        Log.v(TAG, "show, notification permission missing");
        HPermissions.dialogSettings(activity, "android.permission.POST_NOTIFICATIONS", appNotificationSettingsIntent(activity.getPackageName()), null).show();
    }

    /**
     * Runs onGranted (the test notification) when notifications may be posted. Otherwise opens
     * this app's notification settings through the launcher and runs onGranted on return if they
     * were allowed there.
     */
    public static void sendTestNotification(Activity activity, HActivityResult launcher, Runnable onGranted)
    {
        if(HPermissions.hasPostNotificationPermission())
        {
            if(onGranted != null)
                onGranted.run();
            return;
        }
        if(activity == null || activity.isFinishing() || launcher == null)
            return;
        launcher.launch(appNotificationSettingsIntent(activity.getPackageName()), (result, extras) -> {
            if(onGranted != null && HPermissions.hasPostNotificationPermission())
                onGranted.run();
        });
    }

    public static Intent appNotificationSettingsIntent(String packageName)
    {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        return intent;
    }

    /** Opens this app's details screen in the system settings. */
    public static void open(Activity activity)
    {
        SystemUtils.openAppSettings(activity, activity.getPackageName());
    }

    public static String getString(int resId, Object... args)
    {
        return String.format(SystemUtils.getCurrentLocale(), AppBase.getSettingString(resId), args);
    }

    public static String getAppName()
    {
        return SystemUtils.getAppName(AppBase.instance.getPackageName());
    }

    /**
     * The app's languages: items = locales, names = their display names, mode = index of the
     * selected one (-1 none), locale = the selected locale, query = its name.
     */
    public static TextMatchKey getLanguageOptions()
    {
        HashMap<String, Object> info = SystemUtils.getLocaleInfo();
        Object index = info.get("selectedIndex");
        return new TextMatchKey((List) info.get("locales"), (String[]) info.get("names"),
                index instanceof Integer ? (Integer) index : -1,
                (Locale) info.get("selectedLocale"), (String) info.get("selectedName"));
    }
}
