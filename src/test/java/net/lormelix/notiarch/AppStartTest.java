package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import net.lormelix.util.AppBase;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.standin.AnalyticsRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the program: the Application the manifest names is App, and App.onCreate ran
 * through AppBase (instance, executor, version fields, preferences, activity callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestApplicationIsAppAndItsOnCreateRan() {
        Application app = ApplicationProvider.getApplicationContext();
        assertTrue("manifest application: " + app.getClass().getName(), app instanceof App);
        assertSame(app, AppBase.instance);
        assertNotNull(AppBase.executor);

        // App.onCreate sets the version fields and the store from resources.
        assertEquals("1.6.22", AppBase.versionName);
        assertEquals(2269, AppBase.schemaVersion);
        assertEquals(app.getResources().getInteger(R.integer.targetStore), AppBase.cacheVersion);
        // The manifest build is debuggable under the test runner or not; either way AppBase
        // derived the environment from the same flag.
        assertEquals(AppBase.debuggable ? "dev" : "prod", AppBase.environment);

        // The preferences AppBase opened are the ones both settings halves read and write.
        SystemUtils.putLong2(42L, "app_start_test");
        assertEquals(42L, SettingsUtils.getLong2("app_start_test"));
        assertSame(AppBase.getPreferences(), AppBase.getSettings());

        // onCreate registered AppBase for activity callbacks.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("Activity", AppBase.lastActivity);
        assertTrue(AppBase.isResumed());
    }

    @Test
    public void startUpWorkRecordsTheVersionAndCrashKeys() throws InterruptedException {
        // App.onCreate hands its start-up work to the pool; the version check comes last
        for (int i = 0; i < 500 && SystemUtils.getInt2("app_last_version_int") == 0; i++)
            Thread.sleep(10);
        // a fresh install has no stored version: the change branch stored the running one
        assertEquals(AppBase.schemaVersion, SystemUtils.getInt2("app_last_version_int"));
        // a release build off an emulator sets the crash keys; Firebase can't start, so they
        // reach the recorder, with the user properties
        assertTrue(AnalyticsRecorder.crashCollectionEnabled);
        assertEquals(AppBase.cacheVersion, AnalyticsRecorder.crashKeys.get("targetStore"));
        assertEquals("false", AnalyticsRecorder.userProperties.get("has_noti_access"));
    }
}
