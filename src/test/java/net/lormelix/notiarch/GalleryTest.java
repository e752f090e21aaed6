/*
 * Stores three big-picture notifications from two fake installed apps, then drives AMain's grid
 * and AGallery's full-screen pager. archivePictures writes them with NotificationStorage.add on
 * the TaskRunner pool, one second apart: Sunset from news with a content PendingIntent, Alice from
 * chat, and Mountains from news. The helpers measure and lay out the grid by hand, reach pager
 * pages through the pager's first child, and synthesise two-finger MotionEvents for the pinch.
 * waitUntil and waitForPool poll because picture loads and queries finish on the pool or through
 * main-looper posts. tearDown clears the database instance and the caches kept by storage and the
 * three adapters, which outlive a test in the process.
 */
package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DBManager;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.view.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Pictures archived from two apps, seen through the main screen's grid and the full-screen gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Package names used both for installing the fake apps and for the stored notifications.
     */
    private static final String NEWS = "com.example.news";
    private static final String CHAT = "com.example.chat";

    private Context context;
    /**
     * Row ids returned by post; the check at the end of setup fails it if any add gave no id.
     */
    private long sunsetId, aliceId, mountainsId;

    @Before
    public void archivePictures() throws InterruptedException {
        context = ApplicationProvider.getApplicationContext();
        // App.onCreate starts its clean-up on the pool; let it finish first
        waitForPool();
        install(NEWS, "News");
        install(CHAT, "Chat");
        long now = System.currentTimeMillis();
        // The explicit component is the one the replay test expects to see started.
        Intent open = new Intent(Intent.ACTION_VIEW).setClassName(NEWS, NEWS + ".Article");
        // FLAG_IMMUTABLE satisfies the mutability flag that newer platform versions require for a
        // PendingIntent.
        sunsetId = post(NEWS, 1, "Sunset", "Photo of the day", Color.RED, now - 3000,
                PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_IMMUTABLE));
        // Alice has no content intent, so tapping her card has nothing to replay and falls back to
        // launching the app.
        aliceId = post(CHAT, 2, "Alice", "Look at this", Color.GREEN, now - 2000, null);
        mountainsId = post(NEWS, 3, "Mountains", "Weekend trip", Color.BLUE, now - 1000, null);
        assertTrue(sunsetId > 0 && aliceId > 0 && mountainsId > 0);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Each test starts a new app process: drop what the process keeps between tests, once the
        // picture loads still on the pool are done
        waitForPool();
        // Drops the database connection so the next test's process state opens afresh.
        DBManager.resetInstance(true);
        NotificationStorage.clearPackagesCache();
        GalleryAdapter.clearCache();
        GridAdapter.clearCache();
        AdapterNotifications.clearCache();
    }

    @Test
    public void gridShowsEachPictureOnceAndOpensTheGallery() {
        AMain main = showGrid();

        Set<Integer> ids = new HashSet<>();
        // Collected as a set: with showGrid having waited for exactly 3 items, set equality means
        // each picture appears once.
        for (DBDataItem item : main.presenter.items)
            ids.add(item.getId());
        assertEquals(Set.of((int) mountainsId, (int) aliceId, (int) sunsetId), ids);

        // Newest first, position 1 is Alice (now minus 2000), between Mountains and Sunset.
        cell(main, 1).itemView.performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AGallery.class.getName(), started.getComponent().getClassName());
        // The gallery is opened on the tapped row's id.
        assertEquals((int) aliceId, started.getIntExtra("item_id", 0));
    }

    @Test
    public void gridLongPressOffersThePictureMenu() {
        AMain main = showGrid();

        cell(main, 0).itemView.performLongClick();
        // Idled so the dialog the long press posts is actually shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        // Menu labels are read from the dialog's list adapter, not from views.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            labels.add(menu.getListView().getAdapter().getItem(i).toString());
        assertTrue(labels.contains(main.getString(R.string.menu_delete_picture)));
        assertTrue(labels.contains(main.getString(R.string.menu_app_notifications)));
    }

    @Test
    public void galleryShowsTheTappedPictureThenTheNextOnSwipe() {
        // Package id 0 pages every picture: Mountains is page 0, Alice page 1, Sunset page 2.
        AGallery gallery = openGallery((int) aliceId, 0);
        assertEquals(1, gallery.pager.getCurrentItem());
        assertEquals("Alice", gallery.tvTitle.getText().toString());
        assertEquals("Look at this", gallery.tvText.getText().toString());
        assertEquals(View.VISIBLE, gallery.notiLayout.getVisibility());
        FullScreenViewHolder page = page(gallery, 1);
        // The page's picture loads asynchronously, so the test waits for the drawable.
        waitUntil(() -> page.imageView.getDrawable() != null);

        gallery.pager.setCurrentItem(2);
        // The title follows the page change through a callback, hence the wait before checking it.
        waitUntil(() -> "Sunset".contentEquals(gallery.tvTitle.getText()));
        assertEquals("Photo of the day", gallery.tvText.getText().toString());
    }

    @Test
    public void galleryOfOneAppPagesOnlyItsPictures() {
        // The news package row already exists from the posts, so this only looks it up and gives
        // its id.
        DBDataItem news = NotificationStorage.getOrAddPackageByName(NEWS, null, null);
        AGallery gallery = openGallery((int) sunsetId, news.getId());
        // Only Sunset and Mountains belong to news, so the pager holds 2 pages.
        assertEquals(2, gallery.adapter.getItemCount());
        assertEquals("Sunset", gallery.tvTitle.getText().toString());
    }

    @Test
    public void shareSendsTheNotificationText() {
        AGallery gallery = openGallery((int) aliceId, 0);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared text is the title and the text joined by a newline.
        assertEquals("Alice\nLook at this", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cardReplaysTheOriginalNotification() {
        AGallery gallery = openGallery((int) sunsetId, 0);
        gallery.notiLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An activity started from the PendingIntent is recorded on the application's shadow, not
        // the gallery's.
        Intent replayed = shadowOf(gallery.getApplication()).getNextStartedActivity();
        assertNotNull(replayed);
        assertEquals(NEWS + ".Article", replayed.getComponent().getClassName());
    }

    @Test
    public void cardLaunchesTheAppWhenNoReplayIsKept() {
        AGallery gallery = openGallery((int) aliceId, 0);
        gallery.notiLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launched = shadowOf(gallery.getApplication()).getNextStartedActivity();
        assertNotNull(launched);
        // The launch intent may carry either a package or a component; either one must point to
        // chat, whose launcher entry install registered.
        assertEquals(CHAT, launched.getPackage() != null ? launched.getPackage() : launched.getComponent().getPackageName());
    }

    @Test
    public void tapOnThePictureTogglesTheOverlays() {
        AGallery gallery = openGallery((int) aliceId, 0);
        FullScreenViewHolder page = page(gallery, 1);

        // Each tap flips the overlays: the first hides them, the second shows them again.
        page.imageView.performClick();
        assertFalse(gallery.overlaysShown);
        page.imageView.performClick();
        assertTrue(gallery.overlaysShown);
    }

    @Test
    public void pinchZoomHidesTheOverlaysUntilZoomedBack() throws InterruptedException {
        AGallery gallery = openGallery((int) aliceId, 0);
        TouchImageView image = page(gallery, 1).imageView;
        assertTrue(gallery.overlaysShown);

        // Doubling the finger distance from 200 to 400 zooms in, and zooming hides the overlays.
        pinch(image, 200, 400);
        assertTrue(image.scale > 1f);
        assertFalse(gallery.overlaysShown);

        // Shrinking from 800 to 200 zooms out past 1, after which the image animates back to
        // exactly 1.
        pinch(image, 800, 200);
        // Caps the wait at 5 s of wall time.
        long end = System.currentTimeMillis() + 5000;
        while (!gallery.overlaysShown && System.currentTimeMillis() < end) {
            // the zoom animates back over half a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(1f, image.scale, 0f);
        assertTrue(gallery.overlaysShown);
    }

    /** Two fingers around the image's center, their distance going from one span to the other. */
    private static void pinch(TouchImageView image, int fromSpan, int toSpan) {
        float cx = image.getWidth() / 2f;
        float cy = image.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, cx, cy, fromSpan, 1));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits: the second finger
        // goes down.
        image.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan, 2));
        for (int step = 1; step <= 10; step++)
            image.dispatchTouchEvent(event(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, cx, cy, fromSpan + (toSpan - fromSpan) * step / 10, 2));
        // The last move is at down + 210, so the fingers lift 30 ms later.
        long t = down + 240;
        // The second finger lifts first, then the first with ACTION_UP.
        image.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan, 2));
        image.dispatchTouchEvent(event(down, t + 10, MotionEvent.ACTION_UP, cx, cy, toSpan, 1));
    }

    private static MotionEvent event(long downTime, long time, int action, float cx, float cy, int span, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half a span left of center and pointer 1 half a span right, so their
            // distance equals span; span 400 puts them 200 px either side.
            coords[i].x = cx + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, precision 1 on both axes, device 0, no edge flags, touchscreen
        // source, no flags.
        return MotionEvent.obtain(downTime, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static AMain showGrid() {
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        // Switches the main screen to the grid, whose presenter then loads the three items.
        main.bnvMenu.setSelectedItemId(R.id.nav_grid);
        waitUntil(() -> main.presenter.getItemCount() == 3);
        return main;
    }

    private static RecyclerView.ViewHolder cell(AMain main, int position) {
        RecyclerView grid = main.searchList;
        // Measured and laid out by hand at 1080 by 1920 so the RecyclerView binds its cells;
        // without a layout, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(position);
        assertNotNull(cell);
        return cell;
    }

    private static FullScreenViewHolder page(AGallery gallery, int position) {
        // The pager's first child holds the pages as a RecyclerView, which gives access to their
        // view holders.
        RecyclerView pages = (RecyclerView) gallery.pager.getChildAt(0);
        FullScreenViewHolder page = (FullScreenViewHolder) pages.findViewHolderForAdapterPosition(position);
        assertNotNull(page);
        return page;
    }

    private AGallery openGallery(int itemId, int packageId) {
        Intent intent = new Intent(context, AGallery.class).putExtra("item_id", itemId).putExtra("package_id", packageId);
        // visible() attaches the window so the views are laid out and the pages get bound.
        ActivityController<AGallery> controller = Robolectric.buildActivity(AGallery.class, intent).setup().visible();
        AGallery gallery = controller.get();
        // Both must hold: the title is filled from the stored row and the overlays are showing.
        waitUntil(() -> gallery.tvTitle.getText().length() > 0 && gallery.overlaysShown);
        return gallery;
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installed with a label so the package can be looked up by name.
        shadowOf(context.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // The launcher entry lets the app be launched by package name when there is no replay.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(packageName));
    }

    private static android.content.pm.ResolveInfo resolveInfo(String packageName) {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = packageName;
        return ri;
    }

    private long post(String packageName, int id, String title, String text, int color, long time, PendingIntent contentIntent) {
        // A 64 by 48 checkerboard of the given color and white, so each post's picture differs.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                picture.setPixel(x, y, (x + y) % 2 == 0 ? color : Color.WHITE);
        Notification notification = new Notification.Builder(context, "default")
                .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture))
                .setContentIntent(contentIntent)
                .build();
        // Arguments: package and op package, id, no tag, this process's uid, pid 0, score 0, the
        // notification, the current user, and the given post time, which sets the gallery order.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0, 0,
                notification, Process.myUserHandle(), time);
        // The add runs on the pool and join blocks until it returns; the result is cast to Long as
        // the new row id.
        return (Long) TaskRunner.ensureAsyncResult("GalleryTest", () -> NotificationStorage.add(sbn)).join();
    }

    private static void waitForPool() throws InterruptedException {
        // Waits only until nothing is running or queued, without a time limit and without idling
        // the main looper.
        while (TaskRunner.instance.executor.getActiveCount() > 0 || !TaskRunner.instance.executor.getQueue().isEmpty())
            Thread.sleep(10);
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idled on every round so main-thread posts that the condition depends on get to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of ending the wait quietly.
                throw new AssertionError(e);
            }
        }
    }
}
