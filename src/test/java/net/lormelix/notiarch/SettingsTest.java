/*
 * Robolectric tests of the settings screen: ASettings with its PrefsFragment. SettingsTestSupport
 * resets the archive before and after each test, then the activity is built and its fragment is
 * found in fragmentFrame. Preferences are looked up by key and then clicked or set. Their effects
 * are checked in AppBase preferences, in NotificationStorage.add results and row counts, and in
 * started intents, dialogs, toasts and the activity result. waitFor polls the work that settings
 * start in the background.
 */
package net.lormelix.notiarch;

import static net.lormelix.notiarch.SettingsTestSupport.count;
import static net.lormelix.notiarch.SettingsTestSupport.installApp;
import static net.lormelix.notiarch.SettingsTestSupport.notification;
import static net.lormelix.notiarch.SettingsTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.lormelix.util.AppBase;

/** The settings screen as the app opens it: switches, limits, per-app lists, database check, test notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private ASettings activity;
    private ASettings.PrefsFragment fragment;

    @Before
    public void openSettings() {
        // The reset runs before the activity is built, so the screen reads an empty archive.
        SettingsTestSupport.resetArchive();
        activity = Robolectric.buildActivity(ASettings.class).setup().get();
        fragment = (ASettings.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    @After
    public void closeArchive() {
        SettingsTestSupport.resetArchive();
    }

    /**
     * Returns null for a key that the fragment does not have.
     */
    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Presses the positive button of the newest dialog, for actions that ask before they run.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ongoingSwitchPersistsAndDecidesWhetherOngoingNotificationsAreStored() {
        installApp("com.example.music", "Music", true);
        TwoStatePreference ongoing = (TwoStatePreference) pref("notifications_ongoing");
        assertFalse(ongoing.isChecked());
        // With the switch off, the notification is refused (-1) and no row is stored. After the
        // click, the same kind of notification is stored.
        assertEquals(-1, NotificationStorage.add(notification("com.example.music", 1, System.currentTimeMillis(), "Playing", true, null)));
        assertEquals(0, count(null));

        ongoing.performClick();

        assertTrue(AppBase.getPreferences().getBoolean("notifications_ongoing", false));
        assertTrue(NotificationStorage.add(notification("com.example.music", 2, System.currentTimeMillis(), "Playing", true, null)) > 0);
        assertEquals(1, count(null));
    }

    @Test
    public void savePicturesSwitchOffStoresTheTextWithoutThePicture() {
        installApp("com.example.photos", "Photos", true);
        TwoStatePreference savePics = (TwoStatePreference) pref("NotificationStorage_save_pics");
        assertTrue(savePics.isChecked());

        savePics.performClick();

        assertFalse(AppBase.getPreferences().getBoolean("NotificationStorage_save_pics", true));
        // With saving off, the picture-dependent preference is disabled.
        assertFalse(pref("notifications_ignore_img_action").isEnabled());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        // The row is stored, but without a picture.
        assertTrue(NotificationStorage.add(notification("com.example.photos", 1, System.currentTimeMillis(), "New photo", false, picture)) > 0);
        assertEquals(1, count(null));
        assertEquals(0, count("picture IS NOT NULL"));
    }

    @Test
    public void newDayLimitDeletesOlderRowsAndTheSizeSummaryChanges() {
        installApp("com.example.chat", "Chat", true);
        long now = System.currentTimeMillis();
        // Rows at 30 days and 1 day old. A 7-day limit should remove only the first.
        NotificationStorage.add(notification("com.example.chat", 1, now - 30 * DAY, "Old message", false, null));
        NotificationStorage.add(notification("com.example.chat", 2, now - DAY, "New message", false, null));
        assertEquals(2, count(null));
        Preference size = pref("action_size");
        // The size summary fills in asynchronously and begins with the data_size text.
        waitFor("size summary", () -> size.getSummary() != null && size.getSummary().toString().startsWith(activity.getString(R.string.data_size)));
        String before = size.getSummary().toString();

        ((ListPreference) pref("limit_days")).setValue("7");

        // The limit triggers both the cleanup and a new size summary, so the wait needs both to
        // change.
        waitFor("old row deleted and size summary refreshed", () -> count(null) == 1 && !before.equals(size.getSummary().toString()));
        assertEquals("7 days", pref("limit_days").getSummary().toString());
        assertEquals(0, count("time < " + (now - 7 * DAY)));
    }

    @Test
    public void nonNumberDayLimitIsRefusedAndTheDefaultYearApplies() {
        installApp("com.example.chat", "Chat", true);
        long now = System.currentTimeMillis();
        // At 400 and 30 days old. Only the first is older than a year, so only it should be
        // removed.
        NotificationStorage.add(notification("com.example.chat", 1, now - 400 * DAY, "Very old", false, null));
        NotificationStorage.add(notification("com.example.chat", 2, now - 30 * DAY, "Last month", false, null));

        ((ListPreference) pref("limit_days")).setValue("abc");

        waitFor("cleanup by the default limit", () -> count(null) == 1);
        assertEquals(1, count("time > " + (now - 31 * DAY)));
        // The refused value leaves the limit's summary null.
        assertNull(pref("limit_days").getSummary());
    }

    @Test
    public void perAppListShowsLaunchableAppsAndTickingOneStopsItsCapture() {
        installApp("com.example.chat", "Chat", true);
        // Installed with false, this package is expected not to appear in the launchable list.
        installApp("com.example.service", "Background service", false);
        pref("notifications_black_list_action").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ABlacklist.class.getName(), started.getComponent().getClassName());
        ABlacklist list = Robolectric.buildActivity(ABlacklist.class, started).setup().get();
        // The list is loaded once the progress bar is gone and the adapter has items.
        waitFor("list loaded", () -> list.pbLoading.getVisibility() == View.GONE && list.adapter.getCount() > 0);

        int chat = -1;
        for (int i = 0; i < list.adapter.getCount(); i++) {
            BlacklistItem item = (BlacklistItem) list.adapter.getItem(i);
            assertFalse("not launchable: " + item.packageName, "com.example.service".equals(item.packageName));
            if ("com.example.chat".equals(item.packageName)) {
                chat = i;
                assertEquals("Chat", item.label);
            }
        }
        assertTrue(chat >= 0);
        ListView lvList = list.findViewById(R.id.lvList);
        // A null convertView makes the adapter build a new row for the chat entry.
        View row = list.adapter.getView(chat, null, lvList);
        AppCompatCheckBox checkBox = row.findViewById(R.id.checkBox);
        assertFalse(checkBox.isChecked());

        // Ticking the box writes the package into the disabled list, and new posts from it are
        // refused.
        checkBox.performClick();

        assertArrayEquals(new String[]{"com.example.chat"}, NotificationStorage.getCommaList("NotificationStorage_disabled_packages"));
        assertEquals(-1, NotificationStorage.add(notification("com.example.chat", 1, System.currentTimeMillis(), "Hello", false, null)));
        assertEquals(0, count(null));
    }

    @Test
    public void databaseCheckReportsOkOnASoundArchive() {
        installApp("com.example.chat", "Chat", true);
        NotificationStorage.add(notification("com.example.chat", 1, System.currentTimeMillis(), "Hello", false, null));

        pref("db_check").performClick();
        // The check asks for confirmation first.
        confirm();

        // The result arrives as a toast, then in the summary as a check mark, and then as a stored
        // preference flag.
        waitFor("check result", () -> activity.getString(R.string.database_ok).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("check summary", () -> pref("db_check").getSummary().toString().contains("\u2714"));
        assertTrue(AppBase.getPreferences().getBoolean("DBManager_last_check_is_ok", false));
    }

    @Test
    public void testNotificationIsPosted() {
        Application app = ApplicationProvider.getApplicationContext();
        // The runtime permission is granted first; the shadow manager then holds one notification
        // titled test_notification_title.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        pref("action_test_notify").performClick();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("test notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals(activity.getString(R.string.test_notification_title),
                shadowOf(manager).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void darkThemeSwitchClosesSettingsAskingTheMainScreenToRestart() {
        TwoStatePreference dark = (TwoStatePreference) pref("theme_dark");
        boolean before = dark.isChecked();

        // The theme change closes settings with RESULT_OK and recreate set, which the main screen
        // handles by restarting.
        dark.performClick();

        assertEquals(!before, AppBase.getPreferences().getBoolean("theme_dark", before));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("recreate", false));
    }

    @Test
    public void biometricLockStaysOffWhenNothingCanAuthenticate() {
        TwoStatePreference lock = (TwoStatePreference) pref("biometric_enabled");

        // In this environment the click leaves the switch and its preference both off.
        lock.performClick();

        assertFalse(lock.isChecked());
        assertFalse(AppBase.getPreferences().getBoolean("biometric_enabled", false));
    }

    @Test
    public void choosingALanguageAppliesItAndClosesSettings() {
        pref("language_action").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Only one language is offered.
        assertEquals(1, choices.getCount());
        assertEquals("English", choices.getItemAtPosition(0).toString());

        shadowOf(choices).performItemClick(0);

        assertEquals("en", androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("recreate", false));
        // Application locales are process-wide, so the test clears them before the next test runs.
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void privacyPageOpensFromSettingsAndLoadsThePolicyInItsWebView() {
        pref("action_privacy").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(APrivacy.class.getName(), started.getComponent().getClassName());

        APrivacy privacy = Robolectric.buildActivity(APrivacy.class, started).setup().get();

        // The WebView has been given a URL to load.
        assertNotNull(shadowOf(privacy.webView).getLastLoadedUrl());
    }

    @Test
    public void versionLineShowsAppAndDatabaseVersions() {
        Preference version = pref("action_version");

        // The summary is filled in asynchronously. It starts with the app's versionName and
        // schemaVersion, and the wait needs its " / " part.
        waitFor("database version in the version line", () -> version.getSummary().toString().contains(" / "));
        assertTrue(version.getSummary().toString().startsWith(AppBase.versionName + " (" + AppBase.schemaVersion + ") "));
    }
}
