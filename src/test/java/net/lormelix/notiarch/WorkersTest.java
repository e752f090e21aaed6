/*
 * Checks the app's four periodic WorkManager jobs under Robolectric. setUp waits for the app's
 * start-up tasks, installs a test WorkManager with a synchronous executor, then advances the main
 * looper so the jobs get enqueued into it. Each test looks a job up by its unique name, forces one
 * run through the TestDriver and asserts what follows in settings, started services, notifications
 * or the notification table. The setting notification_last_posted_time is the shared input that
 * tests move into the past or present to choose a worker's branch. tearDown removes it and resets
 * the databases and package cache so no test sees another's rows or timestamp.
 */
package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSystemClock;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DBManager;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;

/**
 * Periodic workers (W1-W4): scheduled after the app starts and run by WorkManager's test driver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class WorkersTest {
    /**
     * Set fresh in setUp for each test; the WorkManager and its driver both belong to the test
     * instance installed there.
     */
    private Application app;
    private WorkManager workManager;
    private TestDriver driver;

    @Before
    public void setUp() throws InterruptedException {
        app = ApplicationProvider.getApplicationContext();
        // a new process: static state of screens shown by earlier test classes does not carry over
        AppBase.resumed = false;
        // App.onCreate starts its clean-up on the task pool; let it finish first
        while (TaskRunner.instance.executor.getActiveCount() > 0 || !TaskRunner.instance.executor.getQueue().isEmpty())
            Thread.sleep(10);
        // A SynchronousExecutor runs each worker on the calling thread, so once a driver call
        // returns the worker has finished and its effects can be asserted at once.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor()).build();
        // Must come before getInstance and getTestDriver, which read the instance installed here,
        // and before the looper is advanced, so the app's scheduling lands in this test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config);
        workManager = WorkManager.getInstance(app);
        driver = WorkManagerTestInitHelper.getTestDriver(app);
        // AppBase.onCreate schedules the workers 3 s after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void tearDown() {
        // The work database is closed and the app database reset so the next test starts from
        // empty stores; the package cache and last-posted time are process state that would
        // otherwise carry over.
        WorkManagerTestInitHelper.closeWorkDatabase();
        DBManager.resetInstance(true);
        NotificationStorage.clearPackagesCache();
        SettingsUtils.remove2("notification_last_posted_time");
    }

    /**
     * Unique work holds one entry per name, so exactly one WorkInfo is expected; the name serves
     * as the assertion message when the count is off.
     */
    private WorkInfo info(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        assertEquals(name, 1, infos.size());
        return infos.get(0);
    }

    /** Lets the host run the periodic work once: its constraints and delay are met. */
    private WorkInfo run(String name) throws Exception {
        WorkInfo info = info(name);
        // All three flags are set because a periodic request with an unmet constraint, initial
        // delay or period delay stays enqueued and the driver does not run it.
        driver.setAllConstraintsMet(info.getId());
        driver.setInitialDelayMet(info.getId());
        driver.setPeriodDelayMet(info.getId());
        // Idling the main looper lets anything the worker posted there finish before the state is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        // Fetched again rather than returning the earlier info, since a WorkInfo is a snapshot and
        // the run changes its attempt count.
        return info(name);
    }

    /**
     * Both expected values are converted to milliseconds, the unit WorkInfo reports: 3 HOURS gives
     * 10800000 and 10 MINUTES gives 600000. ENQUEUED is the state of a periodic job waiting for
     * its next run.
     */
    private static void assertPeriodic(WorkInfo info, long period, TimeUnit unit, long delay, TimeUnit delayUnit) {
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(unit.toMillis(period), info.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(delayUnit.toMillis(delay), info.getInitialDelayMillis());
    }

    @Test
    public void appStartEnqueuesTheFourPeriodicWorks() throws Exception {
        WorkInfo reconnect = info("WorkerTryReconnect");
        assertPeriodic(reconnect, 3, TimeUnit.HOURS, 10, TimeUnit.MINUTES);
        // The reconnect job runs with no constraints at all, unlike the other three, which all
        // need an idle device and a battery that is not low.
        assertEquals(Constraints.NONE, reconnect.getConstraints());
        assertTrue(reconnect.getTags().contains("WorkerTryReconnect"));

        WorkInfo checkLast = info("WorkerCheckLast");
        assertPeriodic(checkLast, 24, TimeUnit.HOURS, 6, TimeUnit.HOURS);
        assertTrue(checkLast.getConstraints().requiresDeviceIdle());
        assertTrue(checkLast.getConstraints().requiresBatteryNotLow());
        assertFalse(checkLast.getConstraints().requiresStorageNotLow());

        // The two database jobs share their constraint checks, including storage not low, and
        // differ only in period and initial delay.
        for (String name : new String[] {"WorkerCheckDB", "WorkerDuplicates"}) {
            WorkInfo info = info(name);
            if (name.equals("WorkerCheckDB"))
                assertPeriodic(info, 7, TimeUnit.DAYS, 1, TimeUnit.DAYS);
            else
                assertPeriodic(info, 14, TimeUnit.DAYS, 2, TimeUnit.DAYS);
            assertTrue(info.getConstraints().requiresDeviceIdle());
            assertTrue(info.getConstraints().requiresBatteryNotLow());
            assertTrue(info.getConstraints().requiresStorageNotLow());
        }
    }

    @Test
    public void reconnectWorkerStartsTheMonitorOnlyWhenCaptureIsStale() throws Exception {
        // A posted time 30 minutes back starts nothing while 4 hours back starts the monitor
        // service; the staleness threshold lies between the two and this test does not pin it
        // down.
        SettingsUtils.putLong2(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30), "notification_last_posted_time");
        run("WorkerTryReconnect");
        assertNull(shadowOf(app).getNextStartedService());

        SettingsUtils.putLong2(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4), "notification_last_posted_time");
        run("WorkerTryReconnect");
        // The start queue was left empty by the first run, as the null check shows, so this intent
        // can only come from the second.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(NotificationMonitorService.class.getName(), started.getComponent().getClassName());

        // the host runs the started service: with access granted it asks for a listener rebind
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // Read before the service runs because the counter is static and may hold requests from
        // earlier tests; only an increase of one is asserted.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // create() then startCommand with flags 0 and start id 1 mirrors what the platform does
        // with the recorded intent.
        Robolectric.buildService(NotificationMonitorService.class, started).create().startCommand(0, 1);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void checkLastWorkerRaisesAndCancelsTheAlert() throws Exception {
        // Moves the clock 11 minutes on; the next test shows that without this the worker runs yet
        // posts no alert.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Two days without a posted notification raises the alert; its notification id is the hash
        // code of the work name.
        SettingsUtils.putLong2(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2), "notification_last_posted_time");
        run("WorkerCheckLast");
        Notification alert = shadowOf(nm).getNotification("WorkerCheckLast".hashCode());
        assertNotNull(alert);
        // a tap opens the main screen; the first action opens the listener access settings
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(AMain.class.getName(), open.getComponent().getClassName());
        assertEquals("notification", open.getStringExtra("source"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(alert.actions[0].actionIntent).getSavedIntent().getAction());

        // A posted time of now makes capture current again, and the next run removes the alert
        // under the same id.
        SettingsUtils.putLong2(System.currentTimeMillis(), "notification_last_posted_time");
        run("WorkerCheckLast");
        assertNull(shadowOf(nm).getNotification("WorkerCheckLast".hashCode()));
    }

    @Test
    public void checkLastWorkerWaitsTenMinutesAfterBoot() throws Exception {
        SettingsUtils.putLong2(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2), "notification_last_posted_time");
        run("WorkerCheckLast");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification("WorkerCheckLast".hashCode()));
        // The worker did run (attempt count 1) and posted nothing, so with the clock not advanced
        // the two-day-old time alone does not raise the alert.
        assertEquals(1, info("WorkerCheckLast").getRunAttemptCount());
    }

    @Test
    public void lowSpaceWarningOffersTheSettingsScreen() {
        // Only the outcome is checked: a warning under the id hashed from its tag, with a single
        // action that opens the settings screen with source set to notification.
        NotificationHelper.showLowSpaceWarning(new long[] {50_000_000L, 1_000_000L, 150_000_000L});
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification warning = shadowOf(nm).getNotification("NotificationUtils".hashCode());
        assertNotNull(warning);
        assertEquals(1, warning.actions.length);
        Intent settings = shadowOf(warning.actions[0].actionIntent).getSavedIntent();
        assertEquals(ASettings.class.getName(), settings.getComponent().getClassName());
        assertEquals("notification", settings.getStringExtra("source"));
    }

    @Test
    public void checkDbWorkerRecordsTheCheckResult() throws Exception {
        // Removed first so the positive time asserted afterwards can only have been written by
        // this run.
        SettingsUtils.remove2("DBManager_last_check_time");
        run("WorkerCheckDB");
        assertTrue(SystemUtils.getBoolean2("DBManager_last_check_is_ok", false));
        assertTrue(SystemUtils.getLong2("DBManager_last_check_time") > 0);
    }

    @Test
    public void duplicatesWorkerRemovesDuplicates() throws Exception {
        DBDataItem pkg = NotificationStorage.getOrAddPackageByName("com.example.chat", "Chat", null);
        DbDataSource table = DbDataSource.getInstance(NotiTable.class);
        long now = System.currentTimeMillis();
        // Three rows share originId 7, package, title and text and differ only in time, one minute
        // apart; the fourth row has originId 8 and other text.
        for (int i = 0; i < 3; i++) {
            DBDataItem row = new DBDataItem();
            // DBDataItem.put takes the value first and the column name second.
            row.put(7, "originId");
            row.put(pkg.getId(), "id_package");
            row.put(now - i * 60_000L, "time");
            row.put("Alice", "title");
            row.put("Lunch at noon?", "text");
            table.insert(row);
        }
        DBDataItem other = new DBDataItem();
        other.put(8, "originId");
        other.put(pkg.getId(), "id_package");
        other.put(now, "time");
        other.put("Alice", "title");
        other.put("Running late", "text");
        table.insert(other);

        run("WorkerDuplicates");

        // Four rows go in and two remain: the three identical rows shrink to one and the distinct
        // row survives. Filtering by package id keeps the count to this test's rows.
        assertEquals(2, table.query("SELECT _id FROM noti WHERE id_package = ?", new String[] {String.valueOf(pkg.getId())}).size());
    }
}
