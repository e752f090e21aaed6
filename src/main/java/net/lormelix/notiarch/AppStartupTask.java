package net.lormelix.notiarch;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.function.Supplier;

import net.lormelix.billing.BillingParent;
import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeFormat;

/**
 * Mode 0, from the no-arg constructor, clears the static caches. Mode 1, from the App constructor,
 * runs start-up work. Both return null.
 */
public final class AppStartupTask implements Supplier {
    public final byte mode;

    public AppStartupTask() {
        this.mode = 0;
    }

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
                NotiAdapter.clearCache();
                NotificationStorage.clearPackagesCache();

                com.google.firebase.datastorage.e.c0().B();

                return null;
            }

            default: {
                //init crash and service logging
                if (!AppBase.isDebugBuild() && !SystemUtils.isEmulator()) {
                    Log.v("App", "initCrashServiceLogger");

                    FirebaseCrashlytics.getInstance().c();
                    com.google.firebase.concurrent.k.k0();
                    Log.setAnalytics(new com.google.android.gms.measurement.internal.y((byte) 14));

                    boolean isPremium = BillingParent.isPremium(false);
                    boolean hasAnySubscription = BillingParent.hasAnySubscription();
                    boolean hasNotificationsAccess = AppUtils.hasNotificationsAccess();
                    boolean hasNotificationPost = AppUtils.hasNotificationPost();

                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.d(AppBase.cacheVersion, "targetStore");
                    String installer = SystemUtils.getInstallerPackageName2();
                    // An empty installer name is not recorded.
                    if (!TextUtils.isEmpty(installer))
                        crashlytics.e("installer", installer);
                    crashlytics.f("isPremium", isPremium);
                    crashlytics.f("hasAnySubscription", hasAnySubscription);
                    crashlytics.f("hasNotificationsAccess", hasNotificationsAccess);
                    crashlytics.f("hasNotificationPost", hasNotificationPost);
                    crashlytics.e("installTimeHr", TimeFormat.formatDateTime(AppBase.getAppInstallTime()));
                    crashlytics.e("updateTimeHr", TimeFormat.formatDateTime(AppUtils.getUpdateTime()));
                    crashlytics.e("bootTimeHr", TimeFormat.formatDateTime(SystemUtils.getBootTimeMillis()));
                    crashlytics.e("dbSizeHr", AppUtils.formatSize(com.google.firebase.datastorage.e.c0().o()));
                    crashlytics.e("usableSpaceHr", AppUtils.formatSize(AppBase.getInstance().getFilesDir().getUsableSpace()));
                    // The limits are stored as strings. A missing value reads as "0", and an
                    // unparsable one reports the default 0.
                    crashlytics.d(AppUtils.parseInt(0, SystemUtils.getString2("limit_per_app", "0")), "limitPerApp");
                    crashlytics.d(AppUtils.parseInt(0, SystemUtils.getString2("limit_days", "0")), "limitDays");

                    com.google.firebase.concurrent.k.l0("is_premium", Boolean.toString(isPremium));
                    com.google.firebase.concurrent.k.l0("has_any_subscription", Boolean.toString(hasAnySubscription));
                    com.google.firebase.concurrent.k.l0("has_noti_access", Boolean.toString(hasNotificationsAccess));
                    com.google.firebase.concurrent.k.l0("has_noti_post", Boolean.toString(hasNotificationPost));
                }

                // Runs on every start regardless of the build check above. The new version is
                // stored and the cached main list key removed only when the stored value differs.
                int savedVer = SystemUtils.getInt2("app_last_version_int");
                if (savedVer == AppBase.schemaVersion)
                    Log.v("App", "checkIfAppVersionChanged, last version: " + savedVer + ", current: " + AppBase.schemaVersion + ", SAME, do nothing");
                else {
                    Log.v("App", "checkIfAppVersionChanged, last version: " + savedVer + ", current: " + AppBase.schemaVersion + ", CHANGED");
                    SystemUtils.putInt2(AppBase.schemaVersion, "app_last_version_int");

                    SystemUtils.remove2("NotificationStorage_cache_listMain");
                }

                return null;
            }
        }
    }
}
