/*
 * Test helpers shared by the Robolectric tests. resetArchive drops the static database manager,
 * the package id list and the package cache that a previous test left behind, so a test should
 * call it before it touches the archive. installApp and notification build the inputs the code
 * under test reads: shadow package manager entries and StatusBarNotification objects. count
 * queries the noti table through the NotiTable singleton. waitFor alternates virtual main-looper
 * time with short real sleeps, because the code under test works on both the main looper and
 * background threads.
 */
package net.lormelix.notiarch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.lormelix.db.DBManager;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.notiarch.db.PackageTable;
import net.lormelix.util.AppBase;

/** What the settings and archive tests share: installed apps, posted notifications, waiting. */
final class SettingsTestSupport {
    private SettingsTestSupport() {}

    /** Forgets the preferences and archive singletons of the previous test (each test has its own data dir). */
    static void resetArchive() {
        AppBase.sharedPrefs = null;
        DBManager.resetInstance(true);
        ((PackageTable) DbDataSource.getInstance(PackageTable.class)).packageIds = null;
        NotificationStorage.clearPackagesCache();
    }

    /** Installs an app in the shadow package manager; a launchable one also answers MAIN/LAUNCHER. */
    static void installApp(String pkg, String label, boolean launchable) {
        Context ctx = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.nonLocalizedLabel = label;
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = pkg;
            // The activity name is derived from the package, for example "com.example.chat" gives
            // "com.example.chat.Main".
            resolveInfo.activityInfo.name = pkg + ".Main";
            resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
            // The resolve entry is keyed to a MAIN/LAUNCHER intent with no data, so only queries
            // that match this intent find it.
            Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        }
    }

    /**
     * Builds a notification titled "Title " plus its id, for example id 7 gives "Title 7". A
     * non-null picture is attached through BigPictureStyle, and a null picture leaves the
     * notification without a style.
     */
    static StatusBarNotification notification(String pkg, int id, long time, String text, boolean ongoing, Bitmap picture) {
        Context ctx = ApplicationProvider.getApplicationContext();
        Notification.Builder builder = new Notification.Builder(ctx, "test")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Title " + id)
                .setContentText(text)
                .setOngoing(ongoing);
        if (picture != null)
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        // The arguments are package, op package, id, null tag, uid 10123, pid 0, the notification,
        // this process's user, no override group key, and the given time as the post time.
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, builder.build(), Process.myUserHandle(), null, time);
    }

    static NotiTable notiTable() {
        return (NotiTable) DbDataSource.getInstance(NotiTable.class);
    }

    /**
     * The where text is passed with no bound arguments, so it must not contain "?" placeholders.
     */
    static long count(String where) {
        return notiTable().count(where, null);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, while background tasks finish. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper's virtual clock, so it bounds how long
        // the test really runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what);
            // idleFor moves the paused main looper's clock forward by 100 ms and runs what has
            // become due, which fires delayed posts. The real sleep gives pool threads time to
            // make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
