/*
 * Feeds hand-built StatusBarNotifications to a NotificationListener that Robolectric creates, then
 * reads what the archive stored through NotiTable queries. The service is only created in setUp;
 * tests call onListenerConnected themselves and then post, which calls onNotificationPosted and
 * waits until the TaskRunner pool and the main looper are idle, so work handed off by the listener
 * is finished before any row is read. sbn gives each notification the next id from nextId, builder
 * makes a plain notification, and picture draws a bitmap for the big-picture style. tearDown
 * disconnects and destroys the service, waits again, and then resets the database instance, the
 * package cache and the preference keys the tests change, because these live in the process from
 * one test to the next.
 */
package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationListenerService;

import net.lormelix.db.DBManager;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.async.TaskRunner;

/**
 * Capture (C1, C2): notifications of other apps reach the archive through the listener service as
 * the host starts and connects it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private Context context;
    private ServiceController<NotificationListener> controller;
    private NotificationListener listener;
    /**
     * Starts at 1 on each test instance; it keeps the notification ids of posts within a test
     * distinct.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // Lets work already on the pool from application start end first, so it cannot interleave
        // with the test's own posts.
        awaitTasks();
        // create() alone leaves the listener unconnected until a test connects it.
        controller = Robolectric.buildService(NotificationListener.class).create();
        listener = controller.get();
    }

    @After
    public void tearDown() {
        // Disconnect, destroy and wait, so any work these start has ended before the shared state
        // below is cleared.
        listener.onListenerDisconnected();
        controller.destroy();
        awaitTasks();
        // the process state a test leaves behind: database connection, package rows cache, prefs
        DBManager.resetInstance(true);
        NotificationStorage.clearPackagesCache();
        // The last-posted time written by capture, the ongoing switch and the two package lists
        // that tests fill.
        for (String key : new String[] {"notification_last_posted_time", "notifications_ongoing",
                "NotificationStorage_disabled_packages", "NotificationStorage_dismiss_packages"})
            SettingsUtils.remove2(key);
    }

    private StatusBarNotification sbn(String pkg, Notification notification) {
        // Arguments: package and op package, the next id, no tag, uid 10123, pid 0, the
        // notification, the current user, no group key override, and post time now.
        return new StatusBarNotification(pkg, pkg, nextId++, null, 10123, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private Notification.Builder builder(String title, String text) {
        return new Notification.Builder(context, "test")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text);
    }

    /**
     * A 320 by 240 blue fill with a yellow circle and a red rectangle, so the big-picture style
     * carries a real non-uniform image.
     */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(160, 120, 80, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(10, 10, 90, 60, paint);
        return bitmap;
    }

    /** Waits until the task pool has run everything handed to it, main-thread posts included. */
    private static void awaitTasks() {
        ThreadPoolExecutor executor = TaskRunner.instance.executor;
        // Caps the wait at about 400 times 25 ms, or 10 s; it returns quietly after that, so a
        // stuck task shows up as a failed assertion rather than a hang.
        for (int i = 0; i < 400; i++) {
            // The main looper is idled in every round because pool tasks can post to it and its
            // posts can queue new pool tasks.
            shadowOf(Looper.getMainLooper()).idle();
            // All three must hold at once: nothing running, nothing queued, and every submitted
            // task counted as completed.
            if (executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                    && executor.getCompletedTaskCount() == executor.getTaskCount())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt just ends the wait; the assertions that follow then decide the
                // result.
                return;
            }
        }
    }

    private void post(StatusBarNotification sbn) {
        listener.onNotificationPosted(sbn);
        awaitTasks();
    }

    private static List<Map<String, Object>> rows(String sql, String... args) {
        return DbDataSource.getInstance(NotiTable.class).query(sql, args);
    }

    private static List<Map<String, Object>> notificationsOf(String pkg) {
        // Joins on id_package to filter by package name; ordering by _id gives insertion order.
        return rows("SELECT n.* FROM noti n JOIN notiPackage p ON p._id = n.id_package WHERE p.package = ? ORDER BY n._id", pkg);
    }

    @Test
    public void postedNotificationsOfTwoAppsAreArchived() {
        // Connected before posting so that the posts are captured.
        listener.onListenerConnected();
        awaitTasks();

        Person me = new Person.Builder().setName("Me").build();
        Person alice = new Person.Builder().setName("Alice").build();
        // MessagingStyle with one message from Alice; the stored sender is expected to be Alice,
        // taken from the message.
        Notification chat = builder("Alice", "Lunch at noon?")
                .setStyle(new Notification.MessagingStyle(me)
                        .addMessage(new Notification.MessagingStyle.Message("Lunch at noon?", System.currentTimeMillis(), alice)))
                .build();
        Notification photo = builder("New photo", "Beach, 3 pm")
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture()))
                .build();
        post(sbn("com.example.chat", chat));
        post(sbn("com.example.photos", photo));

        List<Map<String, Object>> chatRows = notificationsOf("com.example.chat");
        assertEquals(1, chatRows.size());
        assertEquals("Alice", chatRows.get(0).get("title"));
        assertEquals("Lunch at noon?", chatRows.get(0).get("text"));
        assertEquals("Alice", chatRows.get(0).get("sender"));
        // The chat notification has no big picture, so its picture column stays null.
        assertNull(chatRows.get(0).get("picture"));

        List<Map<String, Object>> photoRows = notificationsOf("com.example.photos");
        assertEquals(1, photoRows.size());
        assertEquals("New photo", photoRows.get(0).get("title"));
        assertEquals("Beach, 3 pm", photoRows.get(0).get("text"));
        byte[] stored = (byte[]) photoRows.get(0).get("picture");
        assertNotNull(stored);
        // Checks only that some image bytes were kept, not their format or size.
        assertTrue(stored.length > 70);

        // Exactly one package row for photos after its post.
        assertEquals(1, rows("SELECT _id FROM notiPackage WHERE package = ?", "com.example.photos").size());
        assertTrue(SettingsUtils.getLong2("notification_last_posted_time") > 0);
    }

    @Test
    public void activeNotificationsAreSweptWhenTheListenerConnects() {
        // The shadow's active list is what getActiveNotifications returns; this notification is
        // added before connecting and is never posted.
        ShadowNotificationListenerService shadow = shadowOf(listener);
        shadow.addActiveNotification(sbn("com.example.mail", builder("Bob", "Invoice attached").build()));

        // Because nothing was posted, the stored row can only come from the sweep done on connect.
        listener.onListenerConnected();
        awaitTasks();

        List<Map<String, Object>> mailRows = notificationsOf("com.example.mail");
        assertEquals(1, mailRows.size());
        assertEquals("Invoice attached", mailRows.get(0).get("text"));
    }

    @Test
    public void blacklistedPackageIsNotStored() {
        listener.onListenerConnected();
        // The package is disabled after connecting; the chat post that follows shows capture still
        // works for other packages.
        NotificationStorage.addPackageTo("NotificationStorage_disabled_packages", "com.example.spam");

        post(sbn("com.example.spam", builder("Sale", "50% off").build()));
        post(sbn("com.example.chat", builder("Carol", "See you").build()));

        assertTrue(notificationsOf("com.example.spam").isEmpty());
        // A disabled package gets neither a message row nor a package row.
        assertTrue(rows("SELECT _id FROM notiPackage WHERE package = ?", "com.example.spam").isEmpty());
        assertEquals(1, notificationsOf("com.example.chat").size());
    }

    @Test
    public void ongoingNotificationIsSkippedWithDefaultPrefs() {
        listener.onListenerConnected();
        post(sbn("com.example.music", builder("Now playing", "Song").setOngoing(true).build()));
        // With the ongoing preference unset, the ongoing notification is dropped.
        assertTrue(notificationsOf("com.example.music").isEmpty());

        SettingsUtils.putBoolean2("notifications_ongoing", true);
        post(sbn("com.example.music", builder("Now playing", "Song").setOngoing(true).build()));
        // Setting the preference to true lets the same content in; it is stored once.
        assertEquals(1, notificationsOf("com.example.music").size());
    }

    @Test
    public void dismissListedNotificationIsStoredAndCancelled() {
        listener.onListenerConnected();
        awaitTasks();
        NotificationStorage.addPackageTo("NotificationStorage_dismiss_packages", "com.example.promo");
        ShadowNotificationListenerService shadow = shadowOf(listener);
        StatusBarNotification promo = sbn("com.example.promo", builder("Promo", "Buy now").build());
        StatusBarNotification other = sbn("com.example.chat", builder("Dan", "Hello").build());
        // Both are placed in the active list so that a cancel shows up as removal from it.
        shadow.addActiveNotification(promo);
        shadow.addActiveNotification(other);

        post(promo);
        post(other);

        assertEquals(1, notificationsOf("com.example.promo").size());
        List<String> active = new ArrayList<>();
        for (StatusBarNotification s : listener.getActiveNotifications())
            active.add(s.getPackageName());
        // The promo is archived once and removed from the active list, while the chat notification
        // stays.
        assertEquals(Arrays.asList("com.example.chat"), active);
    }

    @Test
    public void dismissIsDeferredWhileLockedAndDoneWhenTheUserIsPresent() {
        listener.onListenerConnected();
        awaitTasks();
        NotificationStorage.addPackageTo("NotificationStorage_dismiss_packages", "com.example.promo");
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // While locked, the dismiss is held back: the notification stays active after the post.
        shadowOf(keyguard).setKeyguardLocked(true);
        ShadowNotificationListenerService shadow = shadowOf(listener);
        StatusBarNotification promo = sbn("com.example.promo", builder("Promo", "Buy now").build());
        shadow.addActiveNotification(promo);

        post(promo);
        assertEquals(1, listener.getActiveNotifications().length);

        // Unlocked before the broadcast so the keyguard state agrees with ACTION_USER_PRESENT.
        shadowOf(keyguard).setKeyguardLocked(false);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitTasks();
        // Once the user is present and the pool is idle, the deferred dismiss has run.
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
