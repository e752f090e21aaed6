package net.lormelix.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.core.content.ContextCompat;

public class HApps {
    private static final String TAG = "HApps";

    /**
     * Created lazily from the app context, so AppBase's context must already be set.
     */
    private static PackageManager pm;

    /**
     * Applications comparator instance, by name.
     */
    public final static Comparator<ResolveInfo> appNameComparator = (a, b) -> String.valueOf(a.loadLabel(getPm())).compareToIgnoreCase(String.valueOf(b.loadLabel(getPm())));

    private static java.util.HashMap<String, Boolean> cacheSystemApps;

    /**
     * Get available package manager, or init it if not exists.
     * @return package manager
     */
    public static PackageManager getPm() {
        if (pm == null)
            pm = AppBase.getAppContext().getPackageManager();
        return pm;
    }

    /**
     * Get app public name by app package, ex. "Messages".
     * @param appPackage package name
     * @return app name or null if not found.
     */
    public static String getAppName(final String appPackage) {
    	ApplicationInfo appInfo = null;
    	try {
    		// An unknown package is logged and yields null, not an exception.
    		appInfo = getPm().getApplicationInfo(appPackage, 0);
    	} catch (final PackageManager.NameNotFoundException e) { 
    		Log.e(TAG, "getAppName", e);
    	}
    	return appInfo != null ? String.valueOf(getPm().getApplicationLabel(appInfo)) : null;
    }

    /**
     * Get app icon drawable by app package.
     * @param appPackage package name
     * @return drawable instance or null if not found.
     */
    public static Drawable getAppIcon(final String appPackage) {
        Drawable result = null;
        // Catches everything, including a null package name, and returns null.
        try {
            ApplicationInfo appInfo = getPm().getApplicationInfo(appPackage, 0);
            result = appInfo.loadIcon(getPm());
        } catch (Exception e) {
            Log.e(TAG, "getAppIcon", e);
        }

        return result;
    }

    private static final String PACKAGE_APP_DETAILS_PREFIX = "package:";
    /**
     * Get {@link Settings#ACTION_APPLICATION_DETAILS_SETTINGS} {@link Intent} for current package, used to open app system settings for app permissions, etc.
     * @return intent
     */
    public static Intent getAppDetailsSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Builds a "package:<own package name>" URI, which the details screen uses to pick the
        // app.
        intent.setData(Uri.parse(PACKAGE_APP_DETAILS_PREFIX + AppBase.getAppContext().getPackageName()));
        // NEW_TASK is required when starting an activity from a non-Activity context such as the
        // app context. The other two flags keep the settings screen out of the back stack and the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Get time of install of this app.
     * @return first install time
     */
    public static long getAppTimeInstall() {
        return getAppTimeInstall(AppBase.getAppContext().getPackageName());
    }

    /**
     * Get app time of install by app package.
     * @param appPackage package name
     * @return first install time in ms, 0 on error
     */
    public static long getAppTimeInstall(final String appPackage) {
        try {
            // Any failure gives 0, which AppBase.getInstallTime treats as "unknown".
            return HApps.getPm().getPackageInfo(appPackage, 0).firstInstallTime;
        } catch (final Exception e) {
            Log.e(TAG, "getAppTimeInstall", e);
        }
        return 0;
    }

    /**
     * Get time of last update of this app.
     * @return last update time, equal to app install time if not have any other update
     */
    public static long getAppTimeUpdate() {
        return getAppTimeUpdate(AppBase.getAppContext().getPackageName());
    }

    /**
     * Get app time of last update by app package.
     * @param appPackage package name
     * @return last update install time in ms, same as {@link #getAppTimeInstall(String)} if not have any other update, 0 on error
     */
    public static long getAppTimeUpdate(final String appPackage) {
        try {
            // Equals firstInstallTime when the app was never updated.
            return HApps.getPm().getPackageInfo(appPackage, 0).lastUpdateTime;
        } catch (final Exception e) {
            Log.e(TAG, "getAppTimeUpdate", e);
        }
        return 0;
    }

    /**
     * List of installed launchable apps, sorted by {@link #appNameComparator}.
     * @return list
     */
    @SuppressWarnings({"unchecked", "SameParameterValue"})
    public static List<ResolveInfo> listOfInstalledApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // On Android 11+, without QUERY_ALL_PACKAGES the result is limited by package visibility
        // rules. The returned list is sorted in place.
        List<ResolveInfo> installedApps = HApps.getPm().queryIntentActivities(intent, 0);
        Collections.sort(installedApps, appNameComparator);
        return installedApps;
    }

    /**
     * Open application settings in system settings, falls back to the applications list.
     * @param context context
     * @param appPackage package name
     * @return true on success
     */
    public static boolean openSettingsForPackage(final Context context, final String appPackage) {
        Log.v(TAG, "openSettingsForPackage: "+appPackage);
        // A null or empty package returns false without trying anything.
        if(!TextUtils.isEmpty(appPackage)) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + appPackage));
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "openSettingsForPackage", e);
                try {
                    // The fallback opens the general apps list, yet still reports true, although
                    // the requested app is not shown.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e1) {
                    Log.e(TAG, "openSettingsForPackage", e1);
                }
            }
        }
        return false;
    }

    /**
     * Open application in Google Play.
     * @param context context
     * @param appPackage package name
     * @return true on success
     */
    public static boolean openStoreForPackage(final Context context, final String appPackage) {
        Log.v(TAG, "openStoreForPackage: "+appPackage);
        if(!TextUtils.isEmpty(appPackage)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "openStoreForPackage, open market", e);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
                    context.startActivity(intent);
                    return true;
                } catch (Exception e1) {
                    Log.e(TAG, "openStoreForPackage, open view", e1);
                }
            }
        }
        return false;
    }

    /**
     * Check if the app has access to all installed applications, Android 11+ needs a special permission for that.
     * @return have all app access
     */
    public static boolean hasAccessToAllApps() {
        // Below API 30, package visibility filtering does not apply.
        if(Build.VERSION.SDK_INT < 30)
            return true;
        return ContextCompat.checkSelfPermission(AppBase.getAppContext(), Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check app by packageName, if it's system or not
     * @param packageName packageName to check
     * @return is app system
     */
    public static boolean isAppSystem(final String packageName){
        if(TextUtils.isEmpty(packageName))
            return false;

        if(cacheSystemApps == null)
            cacheSystemApps = new java.util.HashMap<>();
        // Answers are cached for the process lifetime, including false for failed lookups, so a
        // package is never queried twice.
        if(cacheSystemApps.containsKey(packageName)){
            return Boolean.TRUE.equals(cacheSystemApps.get(packageName));
        }

        try {
            ApplicationInfo applicationInfo = getPm().getApplicationInfo(packageName, 0);
            cacheSystemApps.put(packageName, (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            return Boolean.TRUE.equals(cacheSystemApps.get(packageName));
        } catch (Exception e) {
            cacheSystemApps.put(packageName, false);
        }
        return false;
    }
}
