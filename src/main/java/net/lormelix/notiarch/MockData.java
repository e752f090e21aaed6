/*
 * Holds sample data for filling the notification database with benchmark content: tables of
 * package ids with labels, icon resources, titles and texts. A helper turns a randomly chosen
 * drawable into compressed bytes. The populate entry shows a wait dialog and hands the work to an
 * async task. All members are static and the class is abstract, so it is used without an instance.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

public abstract class MockData {

    /**
     * Resolved once when the class is initialized; every use shares this instance.
     */
    public static final NotiTable notificationDao = (NotiTable) DbDataSource.getInstance(NotiTable.class);

    /**
     * Each row pairs a package name at index 0 with a display label at index 1; there are 30 rows.
     */
    public static final String[][] sampleApps = {
            {"com.facelook.app", "FaceLook"},
            {"com.instgramma.social", "InstaGramma"},
            {"net.chatter.mobile", "Chatter"},
            {"com.birdy.micro", "Birdy"},
            {"com.util.cleaner", "Fast Cleaner"},
            {"com.power.battery", "Battery Saver"},
            {"com.file.manager", "My Files"},
            {"com.notes.edit", "Note Pad"},
            {"com.math.calc", "Calculated"},
            {"com.media.player", "Music Player"},
            {"com.movie.box", "Cinema Box"},
            {"com.image.editor", "Photo Editor"},
            {"com.photo.gallery", "Galleria"},
            {"com.audio.podcast", "Podcastify"},
            {"com.weather.live", "Weather Now"},
            {"com.navi.maps", "Map Go"},
            {"com.alarm.clock", "Clocky"},
            {"com.web.browser", "Browser X"},
            {"com.shop.cart", "ShopCart"},
            {"com.finance.pay", "PayPallet"},
            {"com.game.puzzle", "Puzzle Quest"},
            {"com.game.racing", "Racing Turbo"},
            {"com.game.blocks", "Blocky World"},
            {"com.office.mail", "Mail Pro"},
            {"com.todo.tasker", "Tasker"},
            {"com.doc.scanner", "Scanner"},
            {"com.fit.tracker", "FitSteps"},
            {"com.food.delivery", "EatQuick"},
            {"com.news.daily", "News Flash"},
            {"com.stars.const", "Star Gazer"}
    };

    /**
     * Drawable ids in a form usable as the list argument of getRandomResourceBytes; 15 entries.
     */
    public static final int[] sampleIcons = {
            R.drawable.ic_cat,
            R.drawable.ic_clear_all,
            R.drawable.ic_event_busy,
            R.drawable.ic_list,
            R.drawable.ic_lists,
            R.drawable.ic_mail_lock,
            R.drawable.ic_memory,
            R.drawable.ic_move_up,
            R.drawable.ic_notification,
            R.drawable.ic_open_new,
            R.drawable.ic_pic,
            R.drawable.ic_play_arrow,
            R.drawable.ic_search,
            R.drawable.ic_settings,
            R.drawable.ic_share
    };

    /**
     * 30 single-line titles of varying length.
     */
    public static final String[] sampleTitles = {
            "New message received",
            "Update available",
            "Security alert",
            "Meeting Reminder",
            "Battery low",
            "Download complete",
            "Missed call",
            "Weather forecast",
            "Order delivered",
            "Friend request",
            "New photo shared",
            "Subscription renewed",
            "Sync complete",
            "Login detected",
            "Goal reached",
            "Daily summary",
            "Lorem ipsum dolor",
            "Consectetur adipiscing",
            "Sed do eiusmod",
            "Incididunt ut labore",
            "Magna aliqua",
            "Ut enim ad minim",
            "Quis nostrud",
            "Ullamco laboris",
            "Duis aute irure",
            "Dolor in reprehenderit",
            "Voluptate velit",
            "Cillum dolore",
            "Fugiat nulla",
            "Excepteur sint"
    };

    /**
     * Bodies range from a single word to multi-line text with embedded newlines and URLs.
     */
    public static final String[] sampleTexts = {
            "OK",
            "Hello!",
            "See you later.",
            "Got it, thanks.",
            "Can we talk now?",
            "Your package is ready.",
            "Meeting at 10 AM tomorrow.",
            "Battery is almost empty. Please connect charger.",
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit.",
            "Ut enim ad minim veniam, quis nostrud exercitation.",
            "Check this link: https://google.com",
            "Order #5521 has been shipped. Track: https://example.com/track",
            "Someone commented: 'Looks great!'. Click to reply.",
            "System update ready (250MB). Improvements and security patches.",
            "Shopping list:\n1. Milk\n2. Bread\n3. Eggs\n4. Butter",
            "This is a longer text to test how the notification adapter handles more content in the expanded state. It should show multiple lines correctly when expanded.",
            "The quick brown fox jumps over the lazy dog. This test sentence contains all letters of the alphabet and is useful for checking layouts.",
            "Multi-line test:\nLine 1\nLine 2\nLine 3",
            "Yes.",
            "No problem."
    };

    /**
     * Picks one id from list at a random index drawn from rnd, decodes it, optionally scales it,
     * and compresses it to bytes in the given format and quality; returns null on failure. list
     * must be non-empty, since nextInt(0) throws outside the try block.
     */
    public static byte[] getRandomResourceBytes(androidx.fragment.app.FragmentActivity context, int[] list, Random rnd, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) {
        int id = list[rnd.nextInt(list.length)];
        // An id of -1 is treated as an empty slot and gives null without decoding.
        if (id != -1) {
            try {
                // decodeResource returns null for drawables that are not bitmaps, such as vector
                // XML, and that case also ends in null.
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
                if (bmp != null) {
                    // Scaling happens only when both limits are positive; 0 or a negative value in
                    // either keeps the original size.
                    if (maxWidth > 0 && maxHeight > 0)
                        bmp = BitmapUtils.resizeBitmapIfNeeded(bmp, maxWidth, maxHeight);

                    // Checked again because the resize helper's result is used as returned.
                    if (bmp != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // quality is ignored by lossless formats such as PNG.
                        bmp.compress(format, quality, stream);
                        return stream.toByteArray();
                    }
                }
            } catch (Exception e) {
                // Any decode, resize or compress exception is logged, and the method falls through
                // to null.
                Log.e("Mock", "getRandomResourceBytes", e);
            }
        }
        return null;
    }

    public static void populateBenchmarkData(androidx.fragment.app.FragmentActivity context, int maxCount) {
        Log.v("Mock", "populateBenchmarkData");

        // The dialog is shown on the caller's thread before the task starts; the task receives the
        // context and maxCount.
        DialogHelper.showLoading(context, AppBase.getSettingString(R.string.wait));

        TaskRunner.instance.executeAsync(new MockDataPopulateTask(context, maxCount));
    }
}
