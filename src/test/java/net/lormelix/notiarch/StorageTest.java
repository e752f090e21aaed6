/*
 * Each test starts with a fresh database manager and cleared caches, and stores notifications
 * through the same calls the app makes. Storage calls go through onPool, which runs them on the
 * TaskRunner pool and blocks until they finish, so the assertions that follow see their writes.
 * appList and search repeat the SQL of the app's list screens and read the rows back. Tests that
 * publish updates idle the main looper for 350 ms, because updates reach SharedState through a
 * debounce on that looper. The limit settings written by some tests are removed in tearDown.
 */
package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DBManager;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.async.TaskRunner;

/**
 * The archive as the app uses it: notifications stored by NotificationStorage.add (run on the task
 * pool, as NotificationListener does) come back in the main list, the app's list and the search
 * query; deletes remove rows; storage updates reach the SharedState LiveData the main screen
 * observes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class StorageTest {
    private static final String APP_A = "com.example.chat";
    private static final String APP_B = "com.example.mail";
    /**
     * Set in setUp. Every post time in a test is an offset from it, which keeps the two-hour and
     * 30-day windows predictable.
     */
    private long now;
    /**
     * Each add gets a new notification id, so the same-id replacement exercised in
     * repostedSameTextsAreSkippedButChangedUpdateReplacesThePrevious does not merge unrelated
     * rows.
     */
    private int nextId = 1;

    @Before
    public void setUp() throws InterruptedException {
        now = System.currentTimeMillis();
        // App.onCreate starts its clean-up on the pool; let it finish first
        while (TaskRunner.instance.executor.getActiveCount() > 0 || !TaskRunner.instance.executor.getQueue().isEmpty())
            Thread.sleep(10);
        // a new test is a new app process with its own files: the static database manager and
        // caches left by earlier tests in this JVM point at their files
        resetProcessState();
    }

    @After
    public void tearDown() {
        // The reset also runs after each test, so a test class that runs later in this JVM does
        // not reach this test's database file.
        resetProcessState();
        // The limit settings would otherwise stay set and trim the rows of later tests.
        SettingsUtils.remove2("limit_per_app");
        SettingsUtils.remove2("limit_days");
    }

    private static void resetProcessState() {
        DBManager.resetInstance(true);
        NotificationStorage.clearPackagesCache();
        // The cache is cleared while holding its own monitor.
        synchronized (SharedState.sparseCache) {
            SharedState.sparseCache.clear();
        }
    }

    /**
     * join blocks the test thread until the pool call returns its value.
     */
    private static Object onPool(Supplier<Object> call) {
        return TaskRunner.ensureAsyncResult("StorageTest", call).join();
    }

    private StatusBarNotification sbn(String pkg, int id, long postTime, String title, String text) {
        Context context = ApplicationProvider.getApplicationContext();
        Notification notification = new Notification.Builder(context, "test")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // The notification is posted under this process's uid and user.
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    private long add(String pkg, long postTime, String title, String text) {
        StatusBarNotification sbn = sbn(pkg, nextId++, postTime, title, text);
        // The Long result is the new row id, or -1 when the post was skipped (see the reposting
        // test).
        return (Long) onPool(() -> NotificationStorage.add(sbn));
    }

    /** The app's list query (AdpHelperForPackage / PackageAdapterHelper.loadItemsPage). */
    private static List<DBDataItem> appList(int packageId) {
        // Returns the first page of 30 rows. Rows with equal time are ordered by _id DESC, so the
        // later insert comes first.
        return NotificationStorage.notiDao.queryItems("SELECT " + TextUtils.join(", ", NotiTable.getSelectColumns())
                + " FROM noti WHERE id_package=" + packageId + " ORDER BY time DESC, _id DESC LIMIT 30 OFFSET 0", null);
    }

    /** The search query (SearchAdapterHelper.loadItemsPage). */
    private static List<DBDataItem> search(String query) {
        // The same pattern is bound to all six placeholders, one per text column. For example,
        // "meeting" becomes "%meeting%".
        String param = "%" + query + "%";
        String[] params = {param, param, param, param, param, param};
        return NotificationStorage.notiDao.queryItems("SELECT " + TextUtils.join(", ", NotiTable.getSelectColumns())
                + " FROM noti WHERE (title LIKE ? ESCAPE '\\' OR ticker LIKE ? ESCAPE '\\' OR text LIKE ? ESCAPE '\\'"
                + " OR textBig LIKE ? ESCAPE '\\' OR textSub LIKE ? ESCAPE '\\' OR sender LIKE ? ESCAPE '\\')"
                + " ORDER BY time DESC, _id DESC LIMIT 30 OFFSET 0", params);
    }

    /**
     * Returns the first main-list row of the package, or null when the package has no row.
     */
    private static DBDataItem rowOf(List<DBDataItem> mainList, int packageId) {
        for (DBDataItem item : mainList)
            if (item.getInt("id_package") == packageId)
                return item;
        return null;
    }

    @Test
    public void storedNotificationsComeBackInListsAndSearchAndDeletesRemoveThem() {
        long a1 = add(APP_A, now - 3000, "Alice", "Lunch at noon?");
        long a2 = add(APP_A, now - 2000, "Bob", "Meeting moved to Friday");
        long b1 = add(APP_B, now - 1000, "Newsletter", "Your weekly digest");
        // Positive ids show that none of the three posts was skipped.
        assertTrue(a1 > 0 && a2 > 0 && b1 > 0);

        // main list: one row an app, the newest notification of each, with the app's count
        List<DBDataItem> main = NotificationStorage.readRealListMain();
        assertEquals(2, main.size());
        DBDataItem first = main.get(0);
        // APP_B's notification is the newest (now - 1000), so its row sorts first.
        assertEquals(b1, first.getDataId());
        int packageA = NotificationStorage.packageDao.getPackageId(APP_A);
        DBDataItem rowA = rowOf(main, packageA);
        assertNotNull(rowA);
        // a2 (now - 2000) is newer than a1 (now - 3000), so APP_A's row shows a2.
        assertEquals(a2, rowA.getDataId());
        assertEquals(2, rowA.getInt("count"));
        assertEquals(1, rowOf(main, NotificationStorage.packageDao.getPackageId(APP_B)).getInt("count"));
        // the package row was created with the package name as its title (app not installed)
        assertEquals(APP_A, NotificationStorage.getOrAddPackageByName(APP_A, null, null).getString("title"));

        // the app's list, newest first, with the flags of the select columns
        List<DBDataItem> listA = appList(packageA);
        assertEquals(2, listA.size());
        assertEquals("Meeting moved to Friday", listA.get(0).getString("text"));
        assertEquals("Lunch at noon?", listA.get(1).getString("text"));
        // The builder set a small icon but no BigPictureStyle, so the icon flag is 1 and the
        // picture flag is 0.
        assertEquals(1, listA.get(0).getInt("is_iconSmall"));
        assertEquals(0, listA.get(0).getInt("is_picture"));

        // search over the texts, case-insensitive LIKE
        List<DBDataItem> found = search("meeting");
        // SQLite's LIKE ignores ASCII case, so "meeting" matches only "Meeting moved to Friday".
        assertEquals(1, found.size());
        assertEquals(a2, found.get(0).getDataId());

        // delete one (menu "delete" / swipe on a notification row)
        onPool(() -> {
            NotificationStorage.remove(listA.get(0));
            return null;
        });
        assertEquals(1, appList(packageA).size());
        assertEquals(0, search("meeting").size());

        // delete all notifications of an app (swipe on an app row / menu "delete all")
        onPool(() -> new DeleteNotificationsTask(packageA, 0).get());
        assertEquals(0, appList(packageA).size());
        List<DBDataItem> after = NotificationStorage.readRealListMain();
        // Only APP_B's row remains, still pointing at b1.
        assertEquals(1, after.size());
        assertEquals(b1, after.get(0).getDataId());
    }

    @Test
    public void storageUpdateReachesSharedStateLiveData() {
        // The owner is already RESUMED, so LiveData treats the observer as active and delivers
        // updates to it right away.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);
            { registry.setCurrentState(Lifecycle.State.RESUMED); }

            @NonNull
            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        List<Bundle> received = new ArrayList<>();
        // LiveData.observe must run on the main thread, and the Robolectric test body runs there.
        SharedState.notifications.observe(owner, value -> received.add((Bundle) value));

        long id;
        try {
            id = add(APP_A, now, "Alice", "Hello");
            assertTrue(id > 0);
            // updates are debounced by 300 ms on the main thread
            ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        } finally {
            // SharedState.notifications is static, so the observer is removed even if an assertion
            // fails, and later tests do not feed it.
            SharedState.notifications.removeObservers(owner);
        }

        // A single add results in exactly one debounced update.
        assertEquals(1, received.size());
        Bundle update = received.get(0);
        assertEquals("NOTIFICATION_STORAGE_UPDATED", update.getString("action"));
        assertEquals("add", update.getString("source"));
        assertEquals(NotificationStorage.packageDao.getPackageId(APP_A), update.getInt("packageId"));
        assertEquals(id, update.getLong("lastId"));
    }

    @Test
    public void repostedSameTextsAreSkippedButChangedUpdateReplacesThePrevious() {
        // The second post comes 30 s after the first, within two hours, so it returns -1. The
        // third comes at first + 3 h, more than two hours later, so it is stored.
        long first = add(APP_A, now - 60_000, "Alice", "Hello");
        assertTrue(first > 0);
        // the same texts again within two hours bring nothing new: skipped
        assertEquals(-1L, add(APP_A, now - 30_000, "Alice", "Hello"));
        // the same texts after more than two hours are a new message
        long later = add(APP_A, now - 60_000 + Duration.ofHours(3).toMillis(), "Alice", "Hello");
        assertTrue(later > first);

        // the same notification id posted again within 3 s with new text replaces the row
        StatusBarNotification v1 = sbn(APP_B, 77, now, "Download", "10%");
        StatusBarNotification v2 = sbn(APP_B, 77, now + 1000, "Download", "90%");
        long id1 = (Long) onPool(() -> NotificationStorage.add(v1));
        long id2 = (Long) onPool(() -> NotificationStorage.add(v2));
        assertTrue(id2 > id1);
        List<DBDataItem> listB = appList(NotificationStorage.packageDao.getPackageId(APP_B));
        assertEquals(1, listB.size());
        assertEquals("90%", listB.get(0).getString("text"));
        // APP_A keeps two rows, the first post and the post three hours later. The skipped repost
        // never became a row.
        assertEquals(2, appList(NotificationStorage.packageDao.getPackageId(APP_A)).size());
    }

    @Test
    public void cleanByLimitsKeepsTheNewestPerAppAndDropsOlderThanTheDaysLimit() {
        // The limits are stored as strings, "2" and "30".
        SettingsUtils.putString2("limit_per_app", "2");
        SettingsUtils.putString2("limit_days", "30");
        add(APP_A, now - 4000, "n1", "one");
        add(APP_A, now - 3000, "n2", "two");
        add(APP_A, now - 2000, "n3", "three");
        // At 31 days old, this row is past the 30-day limit. The APP_B row from now - 1000 is
        // within it.
        add(APP_B, now - Duration.ofDays(31).toMillis(), "old", "from last month");
        add(APP_B, now - 1000, "new", "from today");

        onPool(() -> {
            NotificationStorage.cleanByLimits();
            return null;
        });

        List<DBDataItem> listA = appList(NotificationStorage.packageDao.getPackageId(APP_A));
        // APP_A had three rows and the per-app limit is 2, so only n3 and n2, the newest, remain.
        assertEquals(2, listA.size());
        assertEquals("three", listA.get(0).getString("text"));
        assertEquals("two", listA.get(1).getString("text"));
        List<DBDataItem> listB = appList(NotificationStorage.packageDao.getPackageId(APP_B));
        assertEquals(1, listB.size());
        assertEquals("from today", listB.get(0).getString("text"));
    }

    @Test
    public void cleanByLimitsThatOnlyDropsOldRowsStillTellsTheLists() {
        SettingsUtils.putString2("limit_days", "30");
        add(APP_B, now - Duration.ofDays(31).toMillis(), "old", "from last month");
        // Lets the add's debounced update fire before the observer is attached.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        // what the main screen observes: the storage updates posted to SharedState
        List<Bundle> received = new ArrayList<>();
        androidx.lifecycle.Observer<Object> observer = value -> received.add((Bundle) value);
        SharedState.notifications.observeForever(observer);
        received.clear(); // the add's update, delivered on observe
        try {
            onPool(() -> {
                NotificationStorage.cleanByLimits();
                return null;
            });
            ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        } finally {
            SharedState.notifications.removeObserver(observer);
        }
        assertEquals(0, appList(NotificationStorage.packageDao.getPackageId(APP_B)).size());
        // Only limit_days is set here, yet the removal of old rows still results in one update
        // from cleanByLimits.
        assertEquals(1, received.size());
        assertEquals("cleanByLimits", received.get(0).getString("source"));
    }

    @Test
    public void removeDuplicatesKeepsThePictureOrTheNewestCopyWithinTwoHours() {
        // The package row is created on the pool, and its id is used for direct inserts that
        // bypass add and its duplicate skipping.
        int pkg = ((DBDataItem) onPool(() -> NotificationStorage.getOrAddPackageByName(APP_A, null, null))).getDataId();
        long noPic1 = insert(pkg, now - 120_000, "Sale", "50% off", null);
        long withPic = insert(pkg, now - 60_000, "Sale", "50% off", new byte[]{1, 2, 3});
        long noPic2 = insert(pkg, now, "Sale", "50% off", null);
        long older = insert(pkg, now - 30_000, "Hi", "there", null);
        long newer = insert(pkg, now - 20_000, "Hi", "there", null);
        long otherDay = insert(pkg, now - Duration.ofHours(3).toMillis(), "Hi", "there", null);

        // The result is the number of rows removed. The argument is null here.
        long removed = (Long) onPool(() -> NotificationStorage.removeDuplicates(null));

        // The three "Sale" copies lie within two minutes of each other: withPic has the picture
        // and stays, so noPic1 and noPic2 go. For "Hi", older and newer are 10 s apart, so older
        // goes. otherDay is 3 h away from them and stays. That gives 2 + 1 = 3.
        assertEquals(3, removed);
        List<Integer> left = new ArrayList<>();
        for (DBDataItem item : appList(pkg))
            left.add(item.getDataId());
        assertEquals(3, left.size());
        assertTrue(left.contains((int) withPic));
        assertTrue(left.contains((int) newer));
        assertTrue(left.contains((int) otherDay));
    }

    @Test
    public void anOlderArchiveIsUpgradedOnOpenAndKeepsItsRows() throws Exception {
        // an archive of the old layout (version 3: no textSub, sender, customView)
        DBManager.resetInstance(true);
        // default.db in this test's data directory, which is the file DBManager opens.
        File file = ApplicationProvider.getApplicationContext().getDatabasePath("default.db");
        DBManager.deleteFileAndSidecars(file);
        file.getParentFile().mkdirs();
        // The bundled driver writes the old schema straight to the file, without going through
        // DBManager.
        SQLiteConnection old = new BundledSQLiteDriver().open(file.getPath());
        // The statements run in order: tables, then rows, then user_version 3 last.
        for (String sql : new String[]{
                "CREATE TABLE noti (_id INTEGER PRIMARY KEY AUTOINCREMENT, originId INTEGER, id_package INTEGER, time BIGINT,"
                        + " title TEXT, ticker TEXT, text TEXT, textBig TEXT, iconLarge BLOB, picture BLOB, color INTEGER, iconSmall BLOB)",
                "CREATE TABLE notiPackage (_id INTEGER PRIMARY KEY AUTOINCREMENT, updated BIGINT, package TEXT, title TEXT, icon BLOB)",
                "INSERT INTO notiPackage (updated, package, title) VALUES (" + now + ", '" + APP_A + "', 'Chat')",
                "INSERT INTO noti (originId, id_package, time, title, text) VALUES (5, 1, " + (now - 1000) + ", 'Old', 'kept')",
                "PRAGMA user_version = 3"}) {
            // Each statement is prepared, stepped once and closed.
            try (SQLiteStatement statement = old.prepare(sql)) {
                statement.step();
            }
        }
        // Closed before the app opens the same file.
        old.close();

        // the app opens it: the missing columns are added, the rows stay
        List<DBDataItem> main = NotificationStorage.readRealListMain();
        assertEquals(1, main.size());
        assertEquals("kept", main.get(0).getString("text"));
        // After the upgrade, the file's user_version reads 8.
        assertEquals(8, DBManager.getDatabaseVersion(DBManager.getInstance().getConnection()));
        // a new notification uses the new columns and joins the existing app row
        StatusBarNotification sbn = sbn(APP_A, 6, now, "New", "stored");
        sbn.getNotification().extras.putCharSequence(Notification.EXTRA_SUB_TEXT, "sub");
        assertTrue((Long) onPool(() -> NotificationStorage.add(sbn)) > 0);
        // The first row inserted into the empty AUTOINCREMENT notiPackage table got _id 1, which
        // is the id the old noti row refers to.
        List<DBDataItem> listA = appList(1);
        assertEquals(2, listA.size());
        // The new row is newer, so it comes first and carries the sub text in the added column.
        assertEquals("sub", listA.get(0).getString("textSub"));
        assertEquals("kept", listA.get(1).getString("text"));
    }

    @Test
    public void recoveringTheArchiveKeepsItsRowsAndTheirValues() {
        long a1 = add(APP_A, now - 2000, "Alice", "Lunch at noon?");
        long b1 = add(APP_B, now - 1000, "Newsletter", "Your weekly digest");

        // the database check's repair (WorkerCheckDB / Settings) copies every row into a new file
        assertTrue((Boolean) onPool(() -> DBManager.getInstance().recoverDatabase(null)));

        // Drops the open manager, so the next read opens the recovered file from disk.
        DBManager.resetInstance(true);
        List<DBDataItem> main = NotificationStorage.readRealListMain();
        assertEquals(2, main.size());
        assertEquals(b1, main.get(0).getDataId());
        List<DBDataItem> listA = appList(NotificationStorage.packageDao.getPackageId(APP_A));
        assertEquals(1, listA.size());
        assertEquals(a1, listA.get(0).getDataId());
        assertEquals("Lunch at noon?", listA.get(0).getString("text"));
        // The exact time value survives the copy, not only the row count.
        assertEquals(now - 2000, listA.get(0).getLong("time"));
    }

    /**
     * Writes a row straight through notiDao on the pool, with only the columns set here, and
     * returns its row id.
     */
    private static long insert(int packageId, long time, String title, String text, byte[] picture) {
        DBDataItem item = new DBDataItem();
        item.putObject(packageId, "id_package");
        item.putObject(time, "time");
        item.putObject(title, "title");
        item.putObject(text, "text");
        item.putObject(picture, "picture");
        return (Long) onPool(() -> NotificationStorage.notiDao.insert(item));
    }
}
