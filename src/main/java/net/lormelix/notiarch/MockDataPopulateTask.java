/*
 * Background task that fills the database with fake notifications for testing. It first registers
 * every sample app with a randomly chosen, resized PNG icon. It then inserts the requested number
 * of notifications, each tied to a random sample app with random text, colour and images, and
 * posts a progress message to the UI thread before each insert. onResult closes the loading dialog
 * that those messages update and queues a refresh of the main list.
 */
package net.lormelix.notiarch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import java.util.Random;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SystemUtils;

public final class MockDataPopulateTask extends net.lormelix.util.async.TaskBase {

    public final FragmentActivity fragment;
    public final byte populateCount;
    /**
     * Untruncated count that drives the insert loop and the progress text.
     */
    private final int fullPopulateCount;

    public MockDataPopulateTask(FragmentActivity fragment, int populateCount) {
        super("populate");
        this.fragment = fragment;
        // The byte field wraps values above 127, for example 200 becomes -56, so the insert loop
        // uses the full count kept separately.
        this.populateCount = (byte) populateCount;
        this.fullPopulateCount = populateCount;
    }

    @Override
    public final Object call() {
        Log.v("Mock", "prepopulateMockPackages");
        Random random = new Random();
        // Package icons are scaled to the notification icon width on both sides, so stored package
        // icons share one size bound.
        int iconSize = SystemUtils.getNotificationIconWidth();
        int[] icons = new int[] { R.drawable.test, R.drawable.kreska, R.drawable.ciapka, R.drawable.whisky, R.drawable.zygzak};
        for (String[] sampleApp : MockData.sampleApps) {
            // Each app gets one of the five drawables at random; a decode or resize failure is
            // logged and the package is registered with a null icon rather than aborting the task.
            int currentIconRes = icons[random.nextInt(icons.length)];
            byte[] iconData = null;
            try {
                Bitmap originalBitmap = BitmapFactory.decodeResource(fragment.getResources(), currentIconRes);
                if (originalBitmap != null) {
                    Bitmap resizedBitmap = BitmapUtils.resizeBitmapIfNeeded(originalBitmap, iconSize, iconSize);
                    iconData = BitmapUtils.getBitmapAsByteArray(resizedBitmap, Bitmap.CompressFormat.PNG, 100);
                }
            } catch (Exception e) {
                Log.e("Mock", "Error prepopulating package icon", e);
            }
            // sampleApp[0] is the key reused by the insert loop below, while the second element
            // and the icon are passed only in this pass.
            NotificationStorage.getOrAddPackageByName(sampleApp[0], sampleApp[1], iconData);
        }

        Random rnd = new Random();
        int a = 0;
        long currentTime = System.currentTimeMillis();
        int pictureWidth = SystemUtils.getNotificationIconWidth();
        int iconWidth = SystemUtils.getStatusBarIconSize();
        // Only five of the twenty-five entries are drawable IDs and the rest are -1; the same
        // array is handed to getRandomResourceBytes for both the big picture and the large icon.
        int[] picturesArral = new int[] {
            R.drawable.test, R.drawable.kreska, R.drawable.ciapka, R.drawable.whisky, R.drawable.zygzak,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1
        };
        while (a < fullPopulateCount) {
            a++;
            // Posted with the 1-based count, so the third of 50 inserts shows 3 / 50 after the
            // wait text.
            if (fragment != null)
                fragment.runOnUiThread(new ProgressRunnable(a, fullPopulateCount));

            String[] appInfo = MockData.sampleApps[rnd.nextInt(MockData.sampleApps.length)];

            // Times step back one second per item from one fixed start, so item 1 is at
            // currentTime, item 2 is 1000 ms earlier, and so on, giving distinct, ordered
            // timestamps.
            long timestamp = currentTime - ((a - 1) * 1000L);
            int simColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

            // The big picture is requested with width and height 0 as JPEG at quality 80, and the
            // large icon at the notification icon width as PNG at quality 100.
            byte[] bigPictureData = MockData.getRandomResourceBytes(fragment, picturesArral, rnd, 0, 0, Bitmap.CompressFormat.JPEG, 80);
            byte[] largeIconData = MockData.getRandomResourceBytes(fragment, picturesArral, rnd, pictureWidth, pictureWidth, Bitmap.CompressFormat.PNG, 100);

            byte[] smallIconData = null;
            int smallIconRetries = 0;
            // Up to ten random sample icons are tried, each rendered white and scaled to the
            // status bar icon size; if all ten attempts fail, the notification is stored without a
            // small icon.
            while (smallIconData == null && smallIconRetries < 10) {
                smallIconRetries++;
                int selectedResourceId = MockData.sampleIcons[rnd.nextInt(MockData.sampleIcons.length)];

                try {
                    Resources resources = fragment.getResources();
                    Resources.Theme theme = fragment.getTheme();
                    Drawable drawable = resources.getDrawable(selectedResourceId, theme);
                    if (drawable != null) {
                        Bitmap bitmap = BitmapUtils.drawableToWhiteBitmap(drawable);
                        if (bitmap != null) {
                            Bitmap resizedBitmap = BitmapUtils.resizeBitmapIfNeeded(bitmap, iconWidth, iconWidth);
                            smallIconData = BitmapUtils.getBitmapAsByteArray(resizedBitmap, Bitmap.CompressFormat.PNG, 100);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Mock", "Small icon generation attempt " + smallIconRetries + " failed for resId: " + selectedResourceId, e);
                }
            }

            String title = MockData.sampleTitles[rnd.nextInt(MockData.sampleTitles.length)];
            // The ticker copies the title or takes another random title, while big text and sub
            // text are each null about half the time.
            String ticker = rnd.nextBoolean() ? title : MockData.sampleTitles[rnd.nextInt(MockData.sampleTitles.length)];
            String text = MockData.sampleTexts[rnd.nextInt(MockData.sampleTexts.length)];
            String textBig = rnd.nextBoolean() ? MockData.sampleTexts[rnd.nextInt(MockData.sampleTexts.length)] : null;
            String textSub = rnd.nextBoolean() ? null : MockData.sampleTitles[rnd.nextInt(MockData.sampleTitles.length)];
            // Looked up by key only; if no package comes back, this iteration inserts nothing but
            // still counts toward the total and the progress.
            DBDataItem packageItem = NotificationStorage.getOrAddPackageByName(appInfo[0], null, null);
            if (packageItem != null) {
                DBDataItem notificationItem = new DBDataItem();
                // originId is a random whole number from 0 to 9999, so two notifications can share
                // one.
                notificationItem.put((int) (Math.random() * 10000.0), "originId");

                notificationItem.put(packageItem.getDataId(), "id_package");
                notificationItem.put(timestamp, "time");
                notificationItem.put(title, "title");
                notificationItem.put(text, "text");
                notificationItem.put(textBig, "textBig");
                notificationItem.put(ticker, "ticker");
                notificationItem.put(textSub, "textSub");
                notificationItem.put(simColor, "color");

                // Each image column is set only when its bytes were produced, and is left out of
                // the item otherwise.
                if (bigPictureData != null)
                    notificationItem.put(bigPictureData, "picture");

                if (largeIconData != null)
                    notificationItem.put(largeIconData, "iconLarge");

                if (smallIconData != null)
                    notificationItem.put(smallIconData, "iconSmall");

                MockData.notificationDao.insert(notificationItem);
            }
        }
        return null;
    }

    @Override
    public final void onResult(Object result) {
        DialogHelper.dismissLoading();
        NotificationStorage.enqueueListMainRefresh();
    }
}
