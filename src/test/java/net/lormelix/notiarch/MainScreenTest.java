/*
 * Robolectric tests of the main screen, AMain, over a small archive built before each test. Two
 * launchable packages are installed in the shadow package manager, and three notifications are
 * stored through NotificationStorage.add with a test-owned clock, so their order is fixed. Each
 * test calls start(), acts through bound row views, dialogs, the search field or the swipe
 * helpers, and polls with waitFor, because list loads run on worker threads and are posted with
 * delays. Teardown destroys the activity and resets the static database, caches and shared prefs,
 * which outlive the per-test Application.
 */
package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lormelix.db.DBManager;
import net.lormelix.util.AppBase;
import net.lormelix.util.async.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen started from the manifest, on notifications archived from two apps through
 * NotificationStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each name is used both as the installed package and as the StatusBarNotification's package;
     * setup gives CHAT two notifications and MAIL one.
     */
    static final String CHAT = "com.example.chat";
    static final String MAIL = "com.example.mail";

    Application app;
    /**
     * Set only by start(). It stays null in tests that never open the screen, which is why
     * teardown checks it; a test that restarts the screen replaces it, so teardown destroys only
     * the last one.
     */
    ActivityController<AMain> controller;
    /**
     * Base time in epoch millis. sbn adds 60,000 before each use, so setup's three posts get
     * base+60,000, base+120,000 and base+180,000, which makes Bob the newest.
     */
    long clock = 1_700_000_000_000L;

    /**
     * The worker pool must be idle before anything is archived, so the wait runs first, then the
     * installs, then the posts.
     */
    @Before
    public void archive() throws InterruptedException {
        app = ApplicationProvider.getApplicationContext();
        // App.onCreate starts its clean-up on the pool; it ends before anything is archived
        while (TaskRunner.instance.executor.getActiveCount() > 0 || !TaskRunner.instance.executor.getQueue().isEmpty())
            Thread.sleep(10);
        install(CHAT, "Chat");
        install(MAIL, "Mail");
        // The order sets the times: Anna is 1 min, Invoice 2 min and Bob 3 min after the base. The
        // Chat row therefore shows Bob and comes before Mail.
        post(CHAT, 1, "Anna", "see you at noon", null);
        // The text holds both "%" and "_", which the search test uses to check that these
        // characters are taken literally.
        post(MAIL, 2, "Invoice", "100% paid_in full", null);
        post(CHAT, 3, "Bob", "newest chat message", null);
    }

    @After
    public void dropProcessState() {
        // the screen's storage observer goes with it, as when the app closes it
        if (controller != null)
            controller.pause().stop().destroy();
        // Each test gets a new app, but statics live on: the database, the app rows and caches
        DBManager.resetInstance(true);
        // The storage package cache, both adapter caches and the prefs reference are statics, so
        // clearing them keeps this test's rows and settings out of the next test.
        NotificationStorage.clearPackagesCache();
        AdapterNotifications.clearCache();
        GridAdapter.clearCache();
        AppBase.sharedPrefs = null;
    }

    /**
     * Registers a PackageInfo whose label comes from nonLocalizedLabel, plus a ResolveInfo for the
     * launcher intent. The launcher entry is what the tap test needs when an item has no intent
     * and the app itself must start.
     */
    void install(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.name = label;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The shadow answers only this exact intent, a MAIN/LAUNCHER intent limited to the
        // package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Start";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, ri);
    }

    /**
     * Returns add's result unchanged. The tests read -1 as refused and a positive value as stored.
     */
    long post(String pkg, int id, String title, String text, PendingIntent intent) {
        return NotificationStorage.add(sbn(pkg, id, title, text, intent));
    }

    /**
     * Builds a notification with the package as both package and op package, this process's uid
     * and user, no tag, and the advanced clock as its post time.
     */
    StatusBarNotification sbn(String pkg, int id, String title, String text, PendingIntent intent) {
        clock += 60_000L;
        Notification.Builder b = new Notification.Builder(app, "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text);
        // With no intent, the stored item has nothing to replay, so a tap must fall back to
        // launching the app.
        if (intent != null)
            b.setContentIntent(intent);
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, b.build(), Process.myUserHandle(), null, clock);
    }

    /**
     * Runs at most 1000 rounds. Each round advances the main looper by 50 ms and gives the workers
     * 10 ms of real time, so it gives up after about 50 s of looper time. The final idle runs
     * anything already due before the last check.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Page loads and storage updates are posted with delays, and the queries run on worker
        // threads: the clock moves on in small steps while the workers get real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    AMain start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. The wait for two
        // rows, one per installed app, means the app list has loaded.
        controller = Robolectric.buildActivity(AMain.class).setup();
        AMain main = controller.get();
        waitFor(() -> main.adapter.getItemCount() == 2);
        return main;
    }

    /**
     * Reads each adapter item's "title", with an empty string where an item has none.
     */
    static List<String> titles(AMain main) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < main.adapter.getItemCount(); i++)
            out.add(main.adapter.getItem(i).getStringOrEmpty("title"));
        return out;
    }

    /**
     * Measures and lays out the RecyclerView at an exact 1080x1920, so that the holder for the
     * position is created and bound before it is looked up.
     */
    static View row(AMain main, int position) {
        RecyclerView list = main.list;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        return holder.itemView;
    }

    /**
     * Returns -1 when no item has the title; passing that to row() then fails its assertNotNull.
     */
    static int positionOf(AMain main, String title) {
        for (int i = 0; i < main.adapter.getItemCount(); i++)
            if (title.equals(main.adapter.getItem(i).getStringOrEmpty("title")))
                return i;
        return -1;
    }

    @Test
    public void appListShowsEachAppWithItsLatestNotificationAndCount() throws Exception {
        AMain main = start();

        // The tests use viewMode 1 for the app list, 2 for one app's notifications and 3 for
        // search results.
        assertEquals(1, main.viewMode);
        // newest app first, each row its app's latest notification
        assertEquals(List.of("Bob", "Invoice"), titles(main));
        View chat = row(main, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvMore).getVisibility());
        // Chat holds Anna and Bob, so its count text begins with 2.
        assertTrue(((TextView) chat.findViewById(R.id.tvMore)).getText().toString().startsWith("2"));
        // Mail has a single notification, so its count stays hidden.
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.tvMore).getVisibility());
    }

    @Test
    public void tapOnAppShowsItsNotificationsNewestFirstAndBackReturns() throws Exception {
        AMain main = start();

        row(main, 0).performClick();
        // Two rows alone would also match the old app list, so the wait also requires Anna at
        // position 1, which only the chat list has.
        waitFor(() -> main.adapter.getItemCount() == 2 && main.viewMode == 2
                && "Anna".equals(main.adapter.getItem(1).getStringOrEmpty("title")));
        assertEquals(List.of("Bob", "Anna"), titles(main));
        assertTrue(main.getSupportActionBar().getTitle().toString().endsWith("(2)"));

        main.onBack();
        waitFor(() -> main.viewMode == 1 && titles(main).equals(List.of("Bob", "Invoice")));
    }

    @Test
    public void tapOnNotificationReplaysItsIntentOrLaunchesTheApp() throws Exception {
        // Stored as Mail's newest item, so the Mail row in the app list now shows Receipt.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("test.REPLAY"), PendingIntent.FLAG_IMMUTABLE);
        post(MAIL, 4, "Receipt", "with intent", pi);
        AMain main = start();

        row(main, positionOf(main, "Receipt")).performClick();
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);
        // In Mail's list Receipt is first and Invoice second. Tapping Receipt sends its cached
        // broadcast.
        row(main, 0).performClick();
        assertEquals("test.REPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // the older one has no cached intent: the app itself starts
        row(main, 1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // The launch intent may carry either a component or only a package, so both are accepted.
        assertEquals(MAIL, started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());
    }

    @Test
    public void searchFindsMatchingNotificationsWithCountAndTakesPercentLiterally() throws Exception {
        AMain main = start();

        // fabAction opens the search field. Each query is followed by 1.1 s of looper time before
        // polling, because the search starts after a delay.
        main.fabAction.performClick();
        // Only Bob's text contains "chat". Anna comes from the com.example.chat package but is not
        // counted, so package names are not matched.
        main.etSearch.setText("chat");
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> main.viewMode == 3 && main.adapter.getItemCount() == 1);
        assertEquals("Bob", main.adapter.getItem(0).getStringOrEmpty("title"));
        assertTrue(main.getSupportActionBar().getTitle().toString().contains("1"));

        main.etSearch.setText("100%");
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // "100%" is a substring of Invoice's text "100% paid_in full".
        waitFor(() -> main.adapter.getItemCount() == 1 && "Invoice".equals(main.adapter.getItem(0).getStringOrEmpty("title")));

        // "%" and "_" match only themselves: "0%p" is no substring of any notification
        main.etSearch.setText("0%p");
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // An empty adapter alone could be a search still running, so the wait also requires
        // isSearching to be false.
        waitFor(() -> main.adapter.getItemCount() == 0 && !main.isSearching);
        assertEquals(View.VISIBLE, main.tvEmpty.getVisibility());
        // no match: the count in the title is 0, not the previous search's
        assertEquals(main.getString(R.string.search_results, 0), main.getSupportActionBar().getTitle().toString());

        main.onBack();
        waitFor(() -> main.viewMode == 1 && main.adapter.getItemCount() == 2);
    }

    @Test
    public void hidePicturesListTakesEffectOnTheNextMainScreen() throws Exception {
        // a main screen has read the (empty) list once
        start();
        // The first screen is destroyed before the picture notification arrives and before the
        // list changes.
        controller.pause().stop().destroy();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // A 64x48 bitmap filled with one colour, used as the big picture.
        picture.eraseColor(0xff336699);
        clock += 60_000L;
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Photo").setStyle(new Notification.BigPictureStyle().bigPicture(picture)).build();
        // Posted through the listener service rather than NotificationStorage. At 1 min after Bob
        // it becomes Chat's newest item, so the Chat row shows Photo first.
        Robolectric.setupService(NotificationListener.class).onNotificationPosted(
                new StatusBarNotification(CHAT, CHAT, 9, null, Process.myUid(), 0, n, Process.myUserHandle(), null, clock));

        // Settings' hide-pictures list, then the main screen opened again in the same process
        NotificationStorage.addPackageTo("NotificationStorage_hide_img_packages", CHAT);
        AMain hidden = start();
        waitFor(() -> titles(hidden).get(0).equals("Photo"));
        View row = row(hidden, 0);
        // With Chat on the hide list, the row hides the picture and shows only the has-picture
        // marker.
        assertEquals(View.GONE, row.findViewById(R.id.ivPicture).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivHasPic).getVisibility());

        NotificationStorage.removePackageFrom("NotificationStorage_hide_img_packages", CHAT);
        // Closing and reopening the screen after the removal makes the picture visible again.
        controller.pause().stop().destroy();
        AMain shown = start();
        waitFor(() -> row(shown, 0).findViewById(R.id.ivPicture).getVisibility() == View.VISIBLE);
    }

    @Test
    public void appMenuDeleteAllRemovesTheAppsNotifications() throws Exception {
        AMain main = start();

        assertTrue(row(main, positionOf(main, "Invoice")).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The app menu has ten entries; index 8 is the delete-all entry.
        assertEquals(10, dialog.getListView().getCount());
        // "Delete all"
        shadowOf(dialog.getListView()).performItemClick(8);
        // Checks the database itself through the static AMain.db, and only then the list.
        waitFor(() -> AMain.db.count("title=?", new String[]{"Invoice"}) == 0);
        waitFor(() -> titles(main).equals(List.of("Bob")));
    }

    @Test
    public void notificationMenuDeleteRemovesIt() throws Exception {
        AMain main = start();
        row(main, 0).performClick();
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);

        // Position 1 of the chat list is Anna, the older item.
        assertTrue(row(main, 1).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // open, share, copy, delete, open app
        assertEquals(5, dialog.getListView().getCount());
        // Index 3 is delete, in the order the comment above lists.
        shadowOf(dialog.getListView()).performItemClick(3);
        waitFor(() -> AMain.db.count("title=?", new String[]{"Anna"}) == 0);
        waitFor(() -> titles(main).equals(List.of("Bob")));
    }

    @Test
    public void swipeLeftAsksBeforeDeletingAndCancelKeepsTheRow() throws Exception {
        AMain main = start();
        row(main, 0).performClick();
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);

        // Calls the swipe callback directly with Anna's holder and position, as a left swipe
        // would.
        main.packageHelper.onItemSwipedLeft(main.list.findViewHolderForAdapterPosition(1), 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling leaves both rows in place.
        assertEquals(2, main.adapter.getItemCount());

        main.packageHelper.onItemSwipedLeft(main.list.findViewHolderForAdapterPosition(1), 1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.adapter.getItemCount() == 1 && AMain.db.count("title=?", new String[]{"Anna"}) == 0);
    }

    @Test
    public void notificationArchivedWhileOpenAppearsAndPullToRefreshReloads() throws Exception {
        AMain main = start();

        // The late Mail notification becomes Mail's newest item, so the list shows it without
        // gaining a row: Mail is already present.
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        listener.onNotificationPosted(sbn(MAIL, 5, "Late mail", "arrives while the list is open", null));
        waitFor(() -> titles(main).contains("Late mail"));
        assertEquals(2, main.adapter.getItemCount());

        main.refreshListener.onRefresh();
        // The refresh is finished once the spinner stops and the list has reloaded its two app
        // rows.
        waitFor(() -> !main.srlRefresh.isRefreshing() && main.adapter.getItemCount() == 2);
    }

    @Test
    public void settingsOpenForAResultAndAThemeChangeRestartsTheScreen() throws Exception {
        AMain main = start();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Settings is opened for a result, so the reply comes back through the result path.
        assertEquals(ASettings.class.getName(), settings.intent.getComponent().getClassName());

        // The recreate extra is the same one SettingsTest expects ASettings to return after a
        // theme or language change.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("recreate", true));
        assertTrue(main.isFinishing());
        assertEquals(AMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNotificationAccessTheStartPromptLeadsToTheListenerSettings() throws Exception {
        // Nothing in setup grants notification listener access, so the start prompt is showing.
        AMain main = start();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, started.getAction());
    }

    @Test
    public void linkInNotificationTextOffersOpenAndCopy() throws Exception {
        // The newest Mail item, so Mail's app row shows this text.
        post(MAIL, 6, "Tracking", "Parcel: https://example.com/track", null);
        AMain main = start();
        controller.windowFocusChanged(true);

        TextView text = row(main, positionOf(main, "Tracking")).findViewById(R.id.tvText);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        LinkSpan[] links = spanned.getSpans(0, spanned.length(), LinkSpan.class);
        // The text holds exactly one link span, covering the URL.
        assertEquals(1, links.length);
        links[0].onClick(text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The neutral button copies the link; the positive button opens it with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/track", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        links[0].onClick(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/track", view.getDataString());
    }

    @Test
    public void searchResultMenuLeadsToItsAppsNotifications() throws Exception {
        AMain main = start();
        main.fabAction.performClick();
        // "noon" matches only Anna's text.
        main.etSearch.setText("noon");
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> main.viewMode == 3 && main.adapter.getItemCount() == 1);

        row(main, 0).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // open, share, copy, delete, open app, notifications of this app
        assertEquals(6, menu.getListView().getCount());
        // Index 5 is the sixth entry, which only the search list adds and which leads to the
        // item's app list; search is closed afterwards.
        shadowOf(menu.getListView()).performItemClick(5);
        waitFor(() -> main.viewMode == 2 && titles(main).equals(List.of("Bob", "Anna")));
        assertFalse(main.searchActive);
    }

    @Test
    public void tapWithSearchOpenShowsTheItemMenuOnBothLists() throws Exception {
        AMain main = start();
        main.fabAction.performClick();
        // With search open over the app list, a tap shows the item menu instead of opening the
        // app.
        row(main, 0).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, menu.getListView().getCount());
        menu.dismiss();

        main.fabAction.performClick();
        row(main, 0).performClick();
        // This tap follows a second press of fabAction and opens the chat list.
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // search opened over an app's list: a tap shows the menu and opens nothing
        main.fabAction.performClick();
        // Earlier started activities were drained first, so a null below means this tap started
        // nothing.
        row(main, 1).performClick();
        AlertDialog itemMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(itemMenu != menu && itemMenu.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void swipingAnAppRowLeftAndConfirmingDeletesAllItsNotifications() throws Exception {
        AMain main = start();

        // Swipes the Chat row, position 0, on the app list. Confirming removes both Anna and Bob.
        main.mainHelper.onItemSwipedLeft(main.list.findViewHolderForAdapterPosition(0), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AMain.db.count("title=? OR title=?", new String[]{"Anna", "Bob"}) == 0);
        waitFor(() -> titles(main).equals(List.of("Invoice")));
    }

    @Test
    public void appMenuIgnoreAppStopsArchivingIt() throws Exception {
        AMain main = start();

        assertTrue(row(main, positionOf(main, "Invoice")).performLongClick());
        // "Ignore app"
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(7);
        assertTrue(NotificationStorage.isPackageInPrefList("NotificationStorage_disabled_packages", MAIL));
        assertEquals(-1, post(MAIL, 7, "Ignored", "not archived", null));
        assertTrue(post(CHAT, 8, "Still", "archived", null) > 0);
    }

    @Test
    public void customViewsStoredByAnotherBuildAreDroppedForGood() throws Exception {
        // Builds bytes that hold only an int and a string, hex-encodes them into an SQL blob
        // literal, and stores them as Anna's customView.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeInt(7);
        parcel.writeString("views of another build");
        StringBuilder hex = new StringBuilder();
        for (byte b : parcel.marshall())
            hex.append(String.format("%02x", b));
        parcel.recycle();
        AMain.db.query("UPDATE noti SET customView=X'" + hex + "' WHERE title='Anna'", null);
        assertEquals(1, AMain.db.count("customView IS NOT NULL", null));
        AMain main = start();

        row(main, 0).performClick();
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);
        // Binding Anna's row is what makes the stored view get read; the column is then expected
        // to be cleared in the database.
        row(main, 1);
        waitFor(() -> AMain.db.count("customView IS NOT NULL", null) == 0);
    }

    @Test
    public void notificationMenuCopiesTitleAndText() throws Exception {
        AMain main = start();
        row(main, 0).performClick();
        waitFor(() -> main.viewMode == 2 && main.adapter.getItemCount() == 2);

        assertTrue(row(main, 1).performLongClick());
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy joins title and text with a newline.
        assertEquals("Anna\nsee you at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
