/*
 * Runs one of two jobs through get(), chosen by the constructor. The no-argument form (mode 0)
 * empties the adapters' static caches and the package cache and asks the database manager to
 * release memory. The App-taking form (mode 1) runs start-up work: it sets up crash and analytics
 * reporting only on non-debuggable, non-emulator builds, then compares the stored app version with
 * the current one. Both modes return null.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.function.Supplier;

import net.lormelix.billing.BillingParent;
import net.lormelix.db.DBManager;
import net.lormelix.util.AppBase;
import net.lormelix.util.HPermissions;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeFormat;
import net.lormelix.util.TimeUtil;
import net.lormelix.util.analytics.CrashReport;

/**
 * Mode 0, from the no-arg constructor (App.onTrimMemory), clears the static caches. Mode 1, from
 * App.onCreate, runs start-up work. Both return null.
 */
public final class AppStartupTask implements Supplier {
    public final byte mode;

    /**
     * Mode 0 selects cache clearing in get().
     */
    public AppStartupTask() {
        this.mode = 0;
    }

    /**
     * The App argument is never read; it only selects mode 1, and any non-zero mode runs the
     * start-up branch.
     */
    public AppStartupTask(@NonNull App ignored) {
        super();
        this.mode = 1;
    }

    @Override
    public Object get() {
        switch (mode) {
            case 0: {
                GalleryAdapter.clearCache();
                GridAdapter.clearCache();
                AdapterNotifications.clearCache();
                NotificationStorage.clearPackagesCache();

                DBManager.getInstance().releaseMemory();

                return null;
            }

            default: {
                //init crash and service logging
                if (!AppBase.isDebuggable() && !SystemUtils.isEmulator()) {
                    Log.v("App", "initCrashServiceLogger");

                    // Collection is enabled and analytics is started before any key or property is
                    // set below.
                    CrashReport.setCollectionEnabled(true);
                    com.google.firebase.concurrent.Analytics.init();
                    Log.setAnalytics(new com.google.android.gms.measurement.internal.CrashReportingHandle((byte) 14));

                    // Each status is read once and reused for both the crash keys and the
                    // analytics user properties, so the two always report the same values.
                    boolean isPremium = BillingParent.isPremium(false);
                    boolean hasAnySubscription = BillingParent.hasAnySubscription();
                    boolean hasNotificationsAccess = TimeUtil.hasNotificationAccess();
                    boolean hasNotificationPost = HPermissions.hasPostNotificationPermission();

                    CrashReport.setCustomKey("targetStore", AppBase.cacheVersion);
                    String installer = SystemUtils.getInstallerPackageName2();
                    // Skipped when no installer name is available, so a null or empty value is
                    // never recorded.
                    if (!TextUtils.isEmpty(installer))
                        CrashReport.setCustomKey("installer", installer);
                    CrashReport.setCustomKey("isPremium", isPremium);
                    CrashReport.setCustomKey("hasAnySubscription", hasAnySubscription);
                    CrashReport.setCustomKey("hasNotificationsAccess", hasNotificationsAccess);
                    CrashReport.setCustomKey("hasNotificationPost", hasNotificationPost);
                    // Install, update and boot times are stored as formatted date-time strings,
                    // and the sizes below as formatted file sizes, not as raw numbers.
                    CrashReport.setCustomKey("installTimeHr", TimeFormat.formatDateTime(AppBase.getAppInstallTime()));
                    CrashReport.setCustomKey("updateTimeHr", TimeFormat.formatDateTime(SystemUtils.getAppUpdateTime()));
                    CrashReport.setCustomKey("bootTimeHr", TimeFormat.formatDateTime(SystemUtils.getBootTimeMillis()));
                    CrashReport.setCustomKey("dbSizeHr", SystemUtils.formatFileSize(DBManager.getInstance().getDatabaseTotalSize()));
                    CrashReport.setCustomKey("usableSpaceHr", SystemUtils.formatFileSize(AppBase.getInstance().getFilesDir().getUsableSpace()));
                    // Both limit settings are read as strings that default to "0" and are
                    // converted to ints before being recorded.
                    CrashReport.setCustomKey("limitPerApp", SystemUtils.asInt(0, SystemUtils.getString2("limit_per_app", "0")));
                    CrashReport.setCustomKey("limitDays", SystemUtils.asInt(0, SystemUtils.getString2("limit_days", "0")));

                    com.google.firebase.concurrent.Analytics.setUserProperty("is_premium", Boolean.toString(isPremium));
                    com.google.firebase.concurrent.Analytics.setUserProperty("has_any_subscription", Boolean.toString(hasAnySubscription));
                    com.google.firebase.concurrent.Analytics.setUserProperty("has_noti_access", Boolean.toString(hasNotificationsAccess));
                    com.google.firebase.concurrent.Analytics.setUserProperty("has_noti_post", Boolean.toString(hasNotificationPost));
                }

                // Runs on every start regardless of the build check above. The new version is
                // stored and the cached main list file removed only when the stored value differs.
                int savedVer = SystemUtils.getInt2("app_last_version_int");
                if (savedVer == AppBase.schemaVersion)
                    Log.v("App", "checkIfAppVersionChanged, last version: " + savedVer + ", current: " + AppBase.schemaVersion + ", SAME, do nothing");
                else {
                    Log.v("App", "checkIfAppVersionChanged, last version: " + savedVer + ", current: " + AppBase.schemaVersion + ", CHANGED");
                    // Storing the current version first means the next start of the same build
                    // takes the SAME branch and keeps the cache file.
                    SystemUtils.putInt2(AppBase.schemaVersion, "app_last_version_int");

                    AppBase.instance.deleteFile("NotificationStorage_cache_listMain.cache");
                }

                return null;
            }
        }
    }
}
