/*
 * Archives posted status-bar notifications as rows of a "noti" table, each linked to a row of a
 * "notiPackage" app table, and keeps both tables trimmed. add() filters a notification through
 * canBeAdded and preference checks, then extracts trimmed texts, resolves or creates the package
 * row, and renders the small icon and color, large icon, picture and custom view into byte arrays.
 * Before inserting, it compares the new row with the package's five newest rows through
 * comparePreviousAndNew. Changes are announced through notifyStorageUpdated and
 * enqueueListMainRefresh, both debounced on one main-thread Handler. Package rows are cached in
 * packageCache, which is cleared whenever a package row is inserted, refreshed or deleted, while
 * the cleaning methods delete by age, per-app count, emptiness or repeated content with raw SQL.
 */
package net.lormelix.notiarch;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.util.Pair;
import androidx.sqlite.SQLiteStatement;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DBManager;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.notiarch.db.PackageTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.ImageUtils;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.ScopedLock;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.async.WorkerParent;

@SuppressWarnings({"UnusedReturnValue"})
public abstract class NotificationStorage {
    private static final String TAG = "NotificationStorage";

    public static volatile boolean cacheReady = false;

    /** True only while the main-list cache file is being written; readers then skip the file. */
    public static volatile boolean isWriting = false;

    // PNG is lossless, so the flat-colored small icon keeps its exact pixels; getIconSmallBytes
    // passes quality 100 with it.
    public static final Bitmap.CompressFormat PNG_FORMAT = Bitmap.CompressFormat.PNG;

    /** Packages whose ticker text is never saved. */
    public static final List<String> tickerBlockedPackages = Arrays.asList("com.facebook.orca",
            "com.whatsapp", "com.spotify.music", "com.google.android.calendar");

    /** Notification packages cache. */
    public static final ConcurrentHashMap<Integer, DBDataItem> packageCache = new ConcurrentHashMap<>();

    // Every debounced post in this class goes through this main-looper Handler, so the
    // removeCallbacks followed by postDelayed pairs collapse a burst of calls into one run.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Both DAOs are fetched once; the raw SQL in this class names their tables "noti" and
    // "notiPackage".
    public static final NotiTable notiDao = (NotiTable) DbDataSource.getInstance(NotiTable.class);
    public static final PackageTable packageDao = (PackageTable) DbDataSource.getInstance(PackageTable.class);

    // One shared instance is needed so that removeCallbacks in enqueueListMainRefresh can find and
    // cancel the post that is still pending.
    public static final com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable listRefreshTask =
            new com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable((byte) 8);

    /** Add notification to the storage
     * @param sbn StatusBarNotification notification to add
     * @return id of new item in the storage, -1 if not added
     */
    public static synchronized long add(StatusBarNotification sbn) {
        // The method is static synchronized, so adds run one at a time and two copies of a
        // notification cannot both pass the duplicate check below before either is inserted.
        if(!canBeAdded(sbn))
            return -1;

        String packageName = sbn.getPackageName();
        // Apps flagged by SystemUtils.isSystemApp are kept by default (default true); this is
        // separate from the "android" package rule in canBeAdded.
        if(!SettingsUtils.getBoolean2("notifications_system_apps", true) && SystemUtils.isSystemApp(packageName)) {
            Log.v(TAG, "add, cancel, system apps are disabled in prefs");
            return -1;
        }
        Log.v(TAG, "add" + (AppBase.debuggable ? ": " + sbn : ""));
        Notification notification = sbn.getNotification();
        // Group summaries are dropped, so only the individual notifications of a group are stored.
        if((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            Log.v(TAG, "add, cancel, notification is group summary");
            return -1;
        }

        // The full extras bundle and the view and intent fields are logged only in debuggable
        // builds.
        if(AppBase.debuggable) {
            Log.dumpBundle(TAG, notification.extras);
            Log.v(TAG, "contentView: " + notification.contentView);
            Log.v(TAG, "bigContentView: " + notification.bigContentView);
            Log.v(TAG, "contentIntent: " + notification.contentIntent);
            Log.v(TAG, "fullScreenIntent: " + notification.fullScreenIntent);
        }

        // Each text extra is read as a CharSequence, trimmed and set to null when empty, so later
        // checks only need a null test; for example an EXTRA_TITLE of "  " becomes null.
        String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE) == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim();
        if(TextUtils.isEmpty(title)) title = null;

        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT) == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim();
        if(TextUtils.isEmpty(text)) text = null;

        String textBig = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) == null ? null : notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().trim();
        if(TextUtils.isEmpty(textBig)) textBig = null;

        String subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) == null ? null : notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().trim();
        if(TextUtils.isEmpty(subText)) subText = null;

        // The ticker comes from the Notification field, not from extras, but is normalized the
        // same way.
        String ticker = notification.tickerText == null ? null : notification.tickerText.toString().trim();
        if(TextUtils.isEmpty(ticker)) ticker = null;

        // get/add package to the db
        DBDataItem dbPackage = (DBDataItem) TaskRunner.ensureSingleCall("getOrAddPackageByName, " + packageName,
                new PackageLookupTask(packageName, (byte) 5));
        // When no package row is returned from the lookup task, the notification is not stored,
        // because every row needs an id_package.
        if(dbPackage == null) {
            Log.v(TAG, "add, cancel, can not found package: " + packageName);
            return -1;
        }

        // The row is built as a column map; "originId" is the posting app's own notification id,
        // which comparePreviousAndNew uses to spot a changed repost.
        DBDataItem dbNotification = new DBDataItem();
        dbNotification.putObject(sbn.getId(), "originId");
        dbNotification.putObject(dbPackage.getDataId(), "id_package");
        dbNotification.putObject(sbn.getPostTime(), "time");
        if(title != null) dbNotification.putObject(title, "title");
        if(text != null) {
            dbNotification.putObject(text, "text");
            if(textBig != null && TextUtils.equals(text, textBig)) textBig = null; //text and big text are same, so only text is saved
        }
        if(subText != null) dbNotification.putObject(subText, "textSub");
        if(textBig != null) dbNotification.putObject(textBig, "textBig");
        // The ticker is kept only when it adds something: its package is not in
        // tickerBlockedPackages, it differs from each text field, and it is not a title-plus-text
        // combination. For example title "Anna", text "See you", ticker "Anna: See you" is caught
        // by isTextDuplicate and left out.
        if(ticker != null && !tickerBlockedPackages.contains(packageName)
                && !ticker.equals(title) && !ticker.equals(text) && !ticker.equals(textBig) //check if ticker has same text as in other fields
                && !isTextDuplicate(ticker, title, text) && !isTextDuplicate(ticker, title, textBig)                )
            dbNotification.putObject(ticker, "ticker");

        // For MessagingStyle notifications this finds the newest message not written by the user;
        // its text field is stored as "sender" and its icon serves as a large-icon fallback.
        NotificationInfo messagingInfo = getMessagingInfo(notification);
        if(messagingInfo != null && !TextUtils.isEmpty(messagingInfo.text))
            dbNotification.putObject(messagingInfo.text, "sender");

        // The color is stored even when the icon bytes are null, because getIconSmallBytes returns
        // notification.color in that case.
        Pair<byte[], Integer> iconSmallResult = getIconSmallBytes(notification, dbPackage);
        dbNotification.putObject(iconSmallResult.second, "color");
        byte[] bytesIconSmall = iconSmallResult.first;
        byte[] bytesIconLarge = getIconLargeBytes(notification, dbPackage, messagingInfo);

        //custom result view if available
        byte[] bytesCustomView = getCustomViewBytes(notification);

        if(bytesIconLarge != null)
            dbNotification.putObject(bytesIconLarge, "iconLarge");
        if(bytesIconSmall != null)
            dbNotification.putObject(bytesIconSmall, "iconSmall");
        if(bytesCustomView != null)
            dbNotification.putObject(bytesCustomView, "customView");

        //picture if any
        if(SettingsUtils.getBoolean2("NotificationStorage_save_pics", true)) {
            if(!isPackageInPrefList("NotificationStorage_ignore_img_packages", packageName)) {
                byte[] bytesPicture = getPictureBytes(notification, dbNotification);
                if (bytesPicture != null) {
                    // Pictures are accepted only between 71 bytes and 1 MiB minus one byte
                    // (1,048,575); larger ones are logged and skipped.
                    if (bytesPicture.length > 70 && bytesPicture.length < 1024 * 1024) {
                        dbNotification.putObject(bytesPicture, "picture");
                    } else {
                        Log.w(TAG, "add, picture too large, skip");
                    }
                }
            }
        }

        //cancel adding if texts and images are null
        if(title == null && text == null && textBig == null && ticker == null && dbNotification.getObject("customView") == null && dbNotification.getObject("picture") == null && dbNotification.getObject("iconLarge") == null) {
            Log.v(TAG, "add, cancel, notification is completely empty");
            return -1;
        }

        //checking for duplicates
        List<DBDataItem> previousItems = notiDao.select("id_package=" + dbPackage.getDataId(), "time DESC, _id DESC", "5", null);
        if(!previousItems.isEmpty()) {
            for (DBDataItem previousItem : previousItems) {
                int checkDuplicatesResult = comparePreviousAndNew(previousItem, dbNotification);
                if(checkDuplicatesResult == 1) {
                    notiDao.delete(previousItem);
                } else if(checkDuplicatesResult == 2) {
                    return -1;
                }
            }
        }

        // notiDao.insert returns the new row id; only an id above 0 is treated as a real insert
        // below.
        long newId = notiDao.insert(dbNotification);
        Log.v(TAG, "add, create new item, id: " + newId);

        //mark as pending redacted if screen is locked and new notification was added to the storage
        if(newId > 0 && SystemUtils.isKeyguardLocked())
            markAsPendingRedacted(sbn);

        // The content intent is kept under the key from makeNotificationKey, e.g. origin id 7,
        // package "com.example", post time 1500 gives "7|com.example|1500".
        if(notification.contentIntent != null)
            App.addPendingIntent(makeNotificationKey(sbn.getId(), packageName, sbn.getPostTime()), notification.contentIntent);
        notifyStorageUpdated(dbPackage.getDataId(), "add", newId);

        // A picture triggers a second update, with source "addPicture", for the same package and
        // row id.
        if(dbNotification.getObject("picture") != null) {
            notifyStorageUpdated(dbPackage.getDataId(), "addPicture", newId);
        }
        return newId;
    }

    /** Check if notification can be added to the storage. */
    public static boolean canBeAdded(@Nullable StatusBarNotification sbn) {
        // Rules are checked in order and the first failing one returns false with its reason
        // logged.
        String logTag = "canBeAdded";
        if(sbn == null) {
            Log.v(TAG, logTag + ", NO, sbn is null");
            return false;
        }

        // Ongoing notifications are rejected unless the "notifications_ongoing" setting is on; its
        // default is false.
        if(sbn.isOngoing() && !SettingsUtils.getBoolean2("notifications_ongoing", false)) {
            Log.v(TAG, logTag + ", NO, ongoing are disabled in prefs");
            return false;
        }
        String packageName = sbn.getPackageName();
        if(packageName == null) {
            Log.v(TAG, logTag + ", NO, packageName is null");
            return false;
        }

        // notifications posted by the system itself
        if(!SettingsUtils.getBoolean2("notifications_system", true) && ("android".equals(packageName) || "Android".equals(packageName) || "ANDROID".equals(packageName))) {
            Log.v(TAG, logTag + ", NO, system 'android' is disabled in prefs");
            return false;
        }

        Notification notification = sbn.getNotification();
        if(notification == null) {
            Log.v(TAG, logTag + ", NO, notification is null");
            return false;
        }
        // add reads notification.extras with no further null checks, so a notification without
        // extras has to be rejected here.
        if(notification.extras == null) {
            Log.v(TAG, logTag + ", NO, extras is null");
            return false;
        }
        // The same comma list is edited through addPackageToIgnored and removePackageFromIgnored.
        if(isPackageInPrefList("NotificationStorage_disabled_packages", packageName)) {
            Log.v(TAG, logTag + ", NO, packageName is ignored: " + packageName);
            return false;
        }
        return true;
    }

    // Splits the comma-joined setting and looks for an exact entry; an empty package name or an
    // unset setting gives false. Entries are not trimmed, so a stored "a, b" does not match "b".
    public static boolean isPackageInPrefList(String prefKey, String packageName) {
        if(!TextUtils.isEmpty(packageName)) {
            String packagesStr = SettingsUtils.getString2(prefKey, "");
            if(!TextUtils.isEmpty(packagesStr)) {
                List<String> packagesArrayList = Arrays.asList(packagesStr.split(","));
                return packagesArrayList.contains(packageName);
            }
        }
        return false;
    }

    // Appends the package to the comma-joined list once; a name already present leaves the setting
    // untouched.
    public static void addPackageTo(String prefKey, String packageName) {
        if(TextUtils.isEmpty(packageName))
            return;
        String packagesStr = SettingsUtils.getString2(prefKey, "");
        ArrayList<String> packagesArrayList = new ArrayList<>();
        if(!TextUtils.isEmpty(packagesStr)) {
            packagesArrayList = new ArrayList<>(Arrays.asList(packagesStr.split(",")));
        }
        if(packagesArrayList.contains(packageName))
            return;
        packagesArrayList.add(packageName);
        Log.v(TAG, "addPackageTo: " + prefKey + ", " + packageName);
        if(packagesArrayList.isEmpty()) {
            SettingsUtils.remove2(prefKey);
        } else {
            SettingsUtils.putString2(prefKey, TextUtils.join(",", packagesArrayList));
        }
        // Changing the hidden-picture list resets AdapterNotifications' hidden id set and its
        // cache so the list reflects the new setting.
        if(prefKey.equals("NotificationStorage_hide_img_packages")) { //clear cache if pref for hide image was changed
            Log.v("AdpNotifications", "clearPackageIdsImgHide");
            AdapterNotifications.hiddenPictureIds = null;
            AdapterNotifications.clearCache();
        }
    }

    // Removes one occurrence of the package; when the list ends up empty the key is removed rather
    // than storing an empty string.
    public static void removePackageFrom(String prefKey, String packageName) {
        if(TextUtils.isEmpty(packageName))
            return;
        String packagesStr = SettingsUtils.getString2(prefKey, "");
        ArrayList<String> packagesArrayList = new ArrayList<>();
        if(!TextUtils.isEmpty(packagesStr)) {
            packagesArrayList = new ArrayList<>(Arrays.asList(packagesStr.split(",")));
        }
        if(!packagesArrayList.contains(packageName))
            return;
        packagesArrayList.remove(packageName);
        Log.v(TAG, "removePackageFrom: " + prefKey + ", " + packageName);
        if(packagesArrayList.isEmpty()) {
            SettingsUtils.remove2(prefKey);
        } else {
            SettingsUtils.putString2(prefKey, TextUtils.join(",", packagesArrayList));
        }
        if(prefKey.equals("NotificationStorage_hide_img_packages")) { //clear cache if pref for hide image was changed
            Log.v("AdpNotifications", "clearPackageIdsImgHide");
            AdapterNotifications.hiddenPictureIds = null;
            AdapterNotifications.clearCache();
        }
    }

    /** Compare previous notification with new one and check if previous was duplicated.
     * @return 0 - insert new, 1 - delete previous and insert new, 2 - skip new (do nothing) */
    public static int comparePreviousAndNew(@NonNull DBDataItem previousItem, @NonNull DBDataItem newItem) {
        long prevOriginId = previousItem.getLongOrDefault(-1, "originId");
        long newOriginId = newItem.getLongOrDefault(-1, "originId");
        // A missing time counts as now, so a row without a time compares as recent.
        long prevTime = previousItem.getLongOrDefault(System.currentTimeMillis(), "time");
        long newTime = newItem.getLongOrDefault(System.currentTimeMillis(), "time");
        long timeDistance = newTime - prevTime;
        // The three-second window is only used in the different-texts branch for same-originId
        // replacement.
        boolean isExtremelyClose = Math.abs(timeDistance) <= 3000;

        // getStringOrEmpty makes a null and an empty value compare equal; ticker and sub text are
        // not compared.
        boolean hasSameTitle = TextUtils.equals(previousItem.getStringOrEmpty("title"), newItem.getStringOrEmpty("title"));
        boolean hasSameText = TextUtils.equals(previousItem.getStringOrEmpty("text"), newItem.getStringOrEmpty("text"));
        boolean hasSameBigText = TextUtils.equals(previousItem.getStringOrEmpty("textBig"), newItem.getStringOrEmpty("textBig"));

        if(hasSameTitle && hasSameText && hasSameBigText) {
            // Texts are the same, but after a long time it is treated as a new message.
            long maxMultiDuplicateDistanceMs = Duration.ofHours(2).toMillis();
            // Two hours is 7,200,000 ms; identical texts further apart than that are stored as a
            // new row.
            if(Math.abs(timeDistance) > maxMultiDuplicateDistanceMs) {
                Log.v(TAG, "comparePreviousAndNew, same texts, but long time distance, add new");
                return 0;
            }

            byte[] newIconL = newItem.getBytes("iconLarge");
            byte[] newPic = newItem.getBytes("picture");

            // A new row with the same texts and neither a large icon nor a picture is always
            // skipped while within the two-hour window.
            if(newPic == null && newIconL == null) {
                Log.v(TAG, "comparePreviousAndNew, same texts, pic and icon nulls, ignore new");
                return 2;
            }

            byte[] oldIconL = previousItem.getBytes("iconLarge");
            byte[] oldPic = previousItem.getBytes("picture");

            // Images are compared by byte length only; both missing counts as the same, one
            // missing and one present as different.
            boolean iconsAreSameSize = (newIconL != null)
                    ? (oldIconL != null && oldIconL.length == newIconL.length)
                    : (oldIconL == null);
            boolean picsAreSameSize = (newPic != null)
                    ? (oldPic != null && oldPic.length == newPic.length)
                    : (oldPic == null);

            // Outcomes: icons and pictures both the same size gives 2; exactly one of them
            // differing falls through to the replace at the end. When both differ, an old row
            // without images is replaced, a new row with both images is added beside the old one,
            // and anything else is replaced.
            if(iconsAreSameSize) {
                if(picsAreSameSize) {
                    Log.v(TAG, "comparePreviousAndNew, same texts, pic and icon same, ignore new");
                    return 2; //only if the images (pic and icons) are the same, the new version is ignored
                }
            } else if(!picsAreSameSize) {
                if(oldIconL == null && oldPic == null) {
                    // the old notification has no images, so the new one replaces it
                    Log.v(TAG, "comparePreviousAndNew, same texts, pic and icon now on, add new, del prev");
                    copyIconsAndPicture(previousItem, newItem);
                    return 1;
                }
                if(newIconL != null && newPic != null) {
                    Log.v(TAG, "comparePreviousAndNew, same texts, pic and icon diff, add new");
                    return 0;
                }
            }

            // Worked case: old row has a 5,000-byte icon and no picture, new row has a 5,000-byte
            // icon and a 30,000-byte picture; icons match, pictures differ, so the old row is
            // deleted and the new one inserted.
            copyIconsAndPicture(previousItem, newItem);
            Log.v(TAG, "comparePreviousAndNew, same texts, pic and icon mixed, add new, del prev");
            return 1;
        } else {
            // Example: originId 7 posted at T with text "Loading" and at T+1,200 ms with "Done";
            // the texts differ, but the same positive id within 3,000 ms replaces the old row.
            if(prevOriginId > 0 && prevOriginId == newOriginId && isExtremelyClose) {
                // texts differ, but originId and postTime are the same, so the old notification is replaced by the new one
                Log.v(TAG, "comparePreviousAndNew, same originId and same postTime with diff texts, replace prev with new");
                copyIconsAndPicture(previousItem, newItem);
                return 1;
            }
        }

        Log.v(TAG, "comparePreviousAndNew, diff texts, add new");
        return 0;
    }

    /** Copy fields from one DBItem to another if they are missing in the new one */
    public static void copyIconsAndPicture(@NonNull DBDataItem oldItem, @NonNull DBDataItem newItem) {
        if (newItem.getObject("iconLarge") == null && oldItem.getObject("iconLarge") != null) {
            newItem.putObject(oldItem.getObject("iconLarge"), "iconLarge");
        }
        if (newItem.getObject("picture") == null && oldItem.getObject("picture") != null) {
            newItem.putObject(oldItem.getObject("picture"), "picture");
        }
        if (newItem.getObject("iconSmall") == null && oldItem.getObject("iconSmall") != null) {
            newItem.putObject(oldItem.getObject("iconSmall"), "iconSmall");
        }
    }

    // Returns null unless NotificationCompat extracts a MessagingStyle from the notification.
    public static NotificationInfo getMessagingInfo(Notification notification) {
        NotificationCompat.MessagingStyle messagingStyle = null;
        NotificationCompat.Style ns = NotificationCompat.Style.extractStyleFromNotification(notification);
        if(ns instanceof NotificationCompat.MessagingStyle)
            messagingStyle = (NotificationCompat.MessagingStyle)ns;
        if(messagingStyle != null) {
            Person me = messagingStyle.getUser();
            CharSequence meName = me.getName();
            String meKey = me.getKey();
            List<NotificationCompat.MessagingStyle.Message> msgs = messagingStyle.getMessages();

            Person personFinal = null;
            CharSequence senderFinal = null;
            IconCompat iconCompatFinal = null;
            // newest message from someone other than the user
            for (int i = msgs.size() - 1; i >= 0; i--) {
                NotificationCompat.MessagingStyle.Message msg = msgs.get(i);
                Person person = msg.getPerson();
                CharSequence senderName = person == null ? null : person.getName();
                String senderKey = person == null ? null : person.getKey();
                if(!TextUtils.isEmpty(senderName)
                        && (meKey == null || senderKey == null || !TextUtils.equals(meKey, senderKey))
                        && (meName == null || !TextUtils.equals(meName, senderName))) {
                    personFinal = person;
                    senderFinal = senderName;
                    iconCompatFinal = person == null ? null : person.getIcon();
                    break;
                }
            }

            // The conversation title, sender name, sender Person and its icon are returned
            // together; when no message qualifies, the sender fields stay null.
            return new NotificationInfo(messagingStyle.getConversationTitle(), senderFinal, personFinal, iconCompatFinal);
        }
        return null;
    }

    /** Get small icon and color from the notification.
     * @param notification new notification, to get small icon and color from it
     * @param dbPackage DB item of the package of the notification, to get fallback color
     * @return pair of icon bytes (or null) and color
     */
    @NonNull
    public static Pair<byte[], Integer> getIconSmallBytes(Notification notification, DBDataItem dbPackage) {
        String logTag = "getIconSmallBytes";
        byte[] bytesIconSmall = null;
        // notification.color is the fallback result on every early return and on any exception
        // below.
        int notificationColor = notification.color; //ARGB
        Icon icon = null;
        // This extras key is read before getSmallIcon and takes priority when it holds an Icon.
        if(notification.extras.containsKey("oplus_small_icon")) {
            icon = (Icon) androidx.core.os.BundleCompat.getParcelable(notification.extras, "oplus_small_icon", Icon.class);
            Log.v(TAG, logTag + ", oplus_small_icon: " + icon);
        }
        if(icon == null) {
            icon = notification.getSmallIcon();
            Log.v(TAG, logTag + ", getSmallIcon: " + icon);
        }
        if(icon == null) {
            Log.v(TAG, logTag + ", small icon is null");
            return new Pair<>(null, notificationColor);
        }
        Drawable drawableSmall = icon.loadDrawable(AppBase.instance);
        if(drawableSmall == null) {
            Log.v(TAG, logTag + ", loadedDrawable is null");
            return new Pair<>(null, notificationColor);
        }
        try {
            int statusBarIconSize = SystemUtils.getStatusBarIconSize();
            // Renders at twice the status-bar icon size so trimming and scaling down keep detail;
            // e.g. a 24 px size renders at 48 x 48.
            int sizeDoubled = statusBarIconSize << 1;
            Bitmap decoded = ImageUtils.safeIconBitmapFromDrawable(drawableSmall, sizeDoubled, sizeDoubled);
            // A fully transparent render is not stored; the method then returns null bytes with
            // the unchanged color.
            if(decoded != null && !ImageUtils.isBitmapTransparent(decoded, 0.0)) {
                int bitmapColor = ImageUtils.getReferenceColor(decoded);
                // Color choice: an explicit notification.color is kept; a zero color takes the
                // bitmap's reference color, or white when that is zero too.
                if(notification.color == 0) { //if color from params is 0, use color from the Bitmap
                    if(bitmapColor != 0) {
                        notificationColor = bitmapColor;
                    } else { //if bitmap color is 0 too, use white
                        notificationColor = Color.WHITE;
                    }
                }
                // White, whether chosen above or set by the app, is replaced by the reference
                // color of the stored package icon, and a transparent result there turns back into
                // white.
                if(notificationColor == Color.WHITE) { //try the color of the package icon
                    int iconLargeWidth = SystemUtils.getNotificationIconLargeWidth();
                    Bitmap bitmapIconPkg = ImageUtils.resizeBytesIfNeeded(dbPackage.getBytes("icon"), iconLargeWidth, iconLargeWidth);
                    if(bitmapIconPkg != null) {
                        notificationColor = ImageUtils.getReferenceColor(bitmapIconPkg);
                        Log.v(TAG, "getIconSmallBytes, pkg color: " + SystemUtils.formatColor(notificationColor, true));
                        if(notificationColor == Color.TRANSPARENT)
                            notificationColor = Color.WHITE;
                    }
                }
                Log.v(TAG, logTag + ", noti color: " + SystemUtils.formatColor(notification.color, true) + ", ref color: " + SystemUtils.formatColor(bitmapColor, true) + ", result color: " + SystemUtils.formatColor(notificationColor, true));
                // The icon is recolored flat with the chosen color, trimmed of empty borders and
                // scaled to status-bar size; if that yields nothing visible, the plain decoded
                // bitmap is scaled instead.
                Bitmap safe = ImageUtils.resizeBitmapIfNeeded(
                        ImageUtils.trimBitmap(
                            ImageUtils.flatColorIconBitmapFromBitmap(decoded, notificationColor, sizeDoubled, sizeDoubled)
                        ), statusBarIconSize, statusBarIconSize
                    );
                if(safe == null || ImageUtils.isBitmapTransparent(safe, 0.0)) {
                    Log.w(TAG, logTag + ", using safe");
                    safe = ImageUtils.resizeBitmapIfNeeded(decoded, statusBarIconSize, statusBarIconSize);
                }
                bytesIconSmall = ImageUtils.getBitmapAsByteArray(safe, PNG_FORMAT, 100);
                if(bytesIconSmall != null) {
                    // Only encodings from 70 bytes up to 1 MiB minus one byte are kept.
                    if (bytesIconSmall.length >= 1024 * 1024) {
                        bytesIconSmall = null;
                    } else if (bytesIconSmall.length < 70) {
                        bytesIconSmall = null;
                    }
                }
            }
        } catch (Throwable e) {
            Log.exceptionLogAndSendToCrashService(TAG, logTag, e);
        }
        Log.v(TAG, logTag + ", " + (bytesIconSmall == null ? "icon is null" : "size: " + bytesIconSmall.length));
        return new Pair<>(bytesIconSmall, notificationColor);
    }

    /** Get large icon from the notification.
     * @param notification new notification object with a large icon
     * @param dbPackage DB item of the package of the notification, to compare if icon l came by default
     * @return bytes of large icon or null
     */
    @Nullable
    public static byte[] getIconLargeBytes(Notification notification, DBDataItem dbPackage, NotificationInfo messagingInfo) {
        String logTag = "getIconLargeBytes";
        byte[] bytesIconLarge = null;
        Bitmap bitmapIconLarge;
        Drawable drawableIconLarge = null;

        //1st try
        Icon notificationIcon = notification.getLargeIcon();
        if(notificationIcon != null) {
            try {
                drawableIconLarge = notificationIcon.loadDrawable(AppBase.instance);
            } catch (Throwable e) {
                Log.e(TAG, logTag + ", load getLargeIcon", e);
            }
        }

        //2nd try
        if(drawableIconLarge == null && messagingInfo != null && messagingInfo.icon != null) {
            try {
                drawableIconLarge = messagingInfo.icon.loadDrawable(AppBase.instance);
            } catch (Throwable e) {
                Log.e(TAG, logTag + ", load senderIcon", e);
            }
        }

        //3rd try, EXTRA_LARGE_ICON_BIG
        if(drawableIconLarge == null && notification.extras != null && notification.extras.containsKey(Notification.EXTRA_LARGE_ICON_BIG)) {
            try {
                Icon icon = (Icon) androidx.core.os.BundleCompat.getParcelable(notification.extras, Notification.EXTRA_LARGE_ICON_BIG, Icon.class);
                if(icon != null)
                    drawableIconLarge = icon.loadDrawable(AppBase.instance);
            } catch (Throwable e) {
                Log.e(TAG, logTag + ", load EXTRA_LARGE_ICON_BIG", e);
            }
        }
        if(drawableIconLarge != null) {
            int iconLargeWidth = SystemUtils.getNotificationIconLargeWidth();
            int iconLargeHeight = SystemUtils.notificationIconLargeHeight;
            // The system large-icon height is cached in SystemUtils; -1 or less means unread. It
            // comes from the framework dimen "notification_large_icon_height", or 64 dp when that
            // is missing, e.g. 176 px at density 2.75.
            if(iconLargeHeight <= -1) { //not cached yet
                Resources resources = AppBase.instance.getResources();
                try {
                    int identifier = resources.getIdentifier("notification_large_icon_height", "dimen", "android");
                    if(identifier > 0)
                        SystemUtils.notificationIconLargeHeight = resources.getDimensionPixelSize(identifier);
                } catch (Exception ignored) {}
                if(SystemUtils.notificationIconLargeHeight < 1)
                    SystemUtils.notificationIconLargeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, resources.getDisplayMetrics());
                Log.v("HDevice", "getNotificationIconLargeHeight: " + SystemUtils.notificationIconLargeHeight);
                iconLargeHeight = SystemUtils.notificationIconLargeHeight;
            }
            bitmapIconLarge = ImageUtils.safeIconBitmapFromDrawable(drawableIconLarge, iconLargeWidth, iconLargeHeight);
            if(bitmapIconLarge != null) {
                // Encoded losslessly at quality 100 and kept only between 70 bytes and 1 MiB minus
                // one byte.
                bytesIconLarge = ImageUtils.getBitmapAsByteArray(bitmapIconLarge, ImageUtils.losslessFormat, 100);
                if(bytesIconLarge != null) {
                    if (bytesIconLarge.length >= 1024 * 1024)
                        bytesIconLarge = null;
                    else if (bytesIconLarge.length < 70)
                        bytesIconLarge = null;
                }
            }
        }
        if(bytesIconLarge != null) {
            byte[] bytesIconPkg = dbPackage.getBytes("icon");
            // Bytes identical to the stored package icon are dropped, so the app's default icon is
            // not repeated in every row.
            if(Arrays.equals(bytesIconLarge, bytesIconPkg)) {
                bytesIconLarge = null; //default app icon from NotiPackage item
            } else {
                Log.v(TAG, logTag + ", largeIcon size: " + SystemUtils.formatFileSize(bytesIconLarge.length));
            }
        }
        Log.v(TAG, logTag + ", " + (bytesIconLarge == null ? "icon is null" : "size: " + bytesIconLarge.length));
        return bytesIconLarge;
    }

    /** Get extended picture from the notification.
     * @param notification new notification object with a large icon
     * @param dbNotification DB item of new notification, to compare largeIcon with extended picture
     * @return bytes of extended picture or null
     */
    @Nullable
    public static byte[] getPictureBytes(Notification notification, DBDataItem dbNotification) {
        String logTag = "getPictureBytes";

        byte[] bytesPicture = null;
        try {
            Bitmap bitmapPicture = null;

            // Check for EXTRA_PICTURE_ICON
            if (notification.extras.containsKey(Notification.EXTRA_PICTURE_ICON)) {
                Icon pictureIcon = (Icon) androidx.core.os.BundleCompat.getParcelable(
                        notification.extras,
                        Notification.EXTRA_PICTURE_ICON,
                        Icon.class
                );
                if (pictureIcon != null) {
                    bitmapPicture = ImageUtils.drawableToBitmap(
                            pictureIcon.loadDrawable(AppBase.instance),
                            true
                    );
                }
            }

            // Check for EXTRA_PICTURE
            if (bitmapPicture == null) {
                if (notification.extras.containsKey(Notification.EXTRA_PICTURE)) {
                    bitmapPicture = (Bitmap) androidx.core.os.BundleCompat.getParcelable(
                            notification.extras,
                            Notification.EXTRA_PICTURE,
                            Bitmap.class
                    );
                }
            }

            // MessagingStyle (chat images)
            if (bitmapPicture == null) {
                NotificationCompat.Style style = NotificationCompat.Style.extractStyleFromNotification(notification);
                if (style instanceof NotificationCompat.MessagingStyle) {
                    NotificationCompat.MessagingStyle messagingStyle = (NotificationCompat.MessagingStyle) style;
                    List<NotificationCompat.MessagingStyle.Message> msgs = messagingStyle.getMessages();
                    if (!msgs.isEmpty()) {
                        // Use the latest message as reference
                        long latestMsgTime = msgs.get(msgs.size() - 1).getTimestamp();
                        // Without a timestamp on the newest message, the row's post time serves as
                        // the reference.
                        if (latestMsgTime <= 0) latestMsgTime = dbNotification.getLongOrDefault(System.currentTimeMillis(), "time");

                        // Scan messages from newest to oldest
                        for (int i = msgs.size() - 1; i >= 0; i--) {
                            NotificationCompat.MessagingStyle.Message msg = msgs.get(i);
                            String mimeType = msg.getDataMimeType();
                            Uri uri = msg.getDataUri();

                            if (mimeType != null && mimeType.startsWith("image/") && uri != null) {
                                long msgTime = msg.getTimestamp();

                                //Ignore picture if it is not from the most recent message
                                if (msgTime > 0 && latestMsgTime > 0) {
                                    long timeDiff = latestMsgTime - msgTime;
                                    if (Math.abs(timeDiff) > 1000) {
                                        Log.v(TAG, logTag + " (MessagingStyle old msg image ignored): " + uri + ", diff: " + timeDiff + "ms");
                                        continue;
                                    }
                                }

                                Log.v(TAG, logTag + " (MessagingStyle recent msg): " + uri + ", " + mimeType);
                                bitmapPicture = ImageUtils.getResizedBitmapFromUri(uri);
                                // The scan stops at the first image URI that decodes; one that
                                // fails to load moves on to older messages.
                                if (bitmapPicture != null) break;
                            }
                        }
                    }
                }
            }

            // Check for WearableExtender background image
            if (bitmapPicture == null && notification.extras.containsKey("android.wearable.EXTENSIONS")) {
                Bundle wearBundle = notification.extras.getBundle("android.wearable.EXTENSIONS");
                if (wearBundle != null) {
                    bitmapPicture = (Bitmap) androidx.core.os.BundleCompat.getParcelable(wearBundle, "background", Bitmap.class);
                }
            }

            // Fallback RemoteViews
            if (bitmapPicture == null) {
                // Prefers bigContentView, then contentView, then headsUpContentView.
                RemoteViews views = notification.bigContentView != null
                        ? notification.bigContentView
                        : (notification.contentView != null
                        ? notification.contentView
                        : notification.headsUpContentView
                );
                if (views != null)
                    bitmapPicture = ImageUtils.extractLargestBitmapFromRemoteViews(views);
            }

            // A picture equal to the large icon already put into dbNotification is discarded: same
            // dimensions are compared pixel by pixel with sameAs, other sizes after scaling the
            // picture to the icon's size.
            if(bitmapPicture != null) {
                byte[] largeIconBytes = dbNotification.getBytes("iconLarge");
                if(ImageUtils.hasValidImageData(largeIconBytes)) {
                    try {
                        Bitmap largeIcon = BitmapFactory.decodeByteArray(largeIconBytes, 0, largeIconBytes.length);
                        boolean similar;
                        if (largeIcon == null) {
                            similar = false;
                        } else if (bitmapPicture == largeIcon) {
                            similar = true;
                        } else {
                            try {
                                if (bitmapPicture.getWidth() == largeIcon.getWidth() && bitmapPicture.getHeight() == largeIcon.getHeight()) {
                                    similar = bitmapPicture.sameAs(largeIcon);
                                } else {
                                    Bitmap scaled = ImageUtils.resizeBitmapIfNeeded(bitmapPicture, largeIcon.getWidth(), largeIcon.getHeight());
                                    similar = scaled != null && scaled.sameAs(largeIcon);
                                }
                            } catch (Throwable e) {
                                Log.e("HImage", "areBitmapsSimilar", e);
                                similar = false;
                            }
                        }
                        if (similar) {
                            Log.v(TAG, logTag + ", similar to iconLarge, ignoring");
                            bitmapPicture = null;
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, logTag + ", compare largeIcon", e);
                    }
                }
            }

            // To Bytes
            if (bitmapPicture != null) {
                // Pictures are scaled to fit 800 x 800 and stored with the lossy format at quality
                // 90.
                bytesPicture = ImageUtils.getBitmapAsByteArray(
                        ImageUtils.resizeBitmapIfNeeded(bitmapPicture, 800, 800),
                        ImageUtils.lossyFormat, 90);
                if(bytesPicture != null)
                    Log.v(TAG, logTag + ", size: " + bitmapPicture.getWidth() + "x" + bitmapPicture.getHeight() + ", " + SystemUtils.formatFileSize(bytesPicture.length));
            }
        } catch (Throwable e) {
            Log.e(TAG, logTag, e);
        }
        return bytesPicture;
    }

    /** @return Returns a customized remoteView bytes, or null if is not present. */
    public static byte[] getCustomViewBytes(Notification notification) {
        byte[] bytesCustomView = null;
        // Only notifications whose extras set EXTRA_CONTAINS_CUSTOM_VIEW to true are considered.
        if (notification.extras != null && notification.extras.containsKey(Notification.EXTRA_CONTAINS_CUSTOM_VIEW) && notification.extras.getBoolean(Notification.EXTRA_CONTAINS_CUSTOM_VIEW)) {
            if(notification.bigContentView != null) { //try bigContentView first
                try {
                    byte[] marshalledRemoteViewsBytes = SettingsUtils.marshallRemoteViews(notification.bigContentView);
                    int marshalledRemoteViewsLength = marshalledRemoteViewsBytes == null ? 0 : marshalledRemoteViewsBytes.length;
                    // A marshalled view is accepted from 11 bytes up to 500 KiB minus one byte
                    // (511,999); bigContentView is tried first, contentView only when that gave
                    // nothing.
                    if (marshalledRemoteViewsLength > 10 && marshalledRemoteViewsLength < 500 * 1024) {
                        bytesCustomView = SettingsUtils.marshallRemoteViews(notification.bigContentView);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getCustomViewBytes, marshall bigContentView", e);
                    bytesCustomView = null;
                }
            }
            if(bytesCustomView == null && notification.contentView != null) { //try contentView second
                try {
                    byte[] marshalledRemoteViewsBytes = SettingsUtils.marshallRemoteViews(notification.contentView);
                    int marshalledRemoteViewsLength = marshalledRemoteViewsBytes == null ? 0 : marshalledRemoteViewsBytes.length;
                    if (marshalledRemoteViewsLength > 10 && marshalledRemoteViewsLength < 500 * 1024) {
                        bytesCustomView = SettingsUtils.marshallRemoteViews(notification.contentView);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getCustomViewBytes, marshall contentView", e);
                }
            }
            if (bytesCustomView != null) {
                if(bytesCustomView.length < 500 * 1024) {
                    Log.v(TAG, "getCustomViewBytes, customView length: " + bytesCustomView.length);
                } else {
                    bytesCustomView = null;
                }
            }
        }
        Log.v(TAG, "getCustomViewBytes, " + (bytesCustomView == null ? "view is null" : "size: " + bytesCustomView.length));
        return bytesCustomView;
    }

    // Each call cancels the pending refresh and restarts the 800 ms delay; calls at 0 ms and 500
    // ms give a single refresh at 1,300 ms.
    public static void enqueueListMainRefresh() {
        Log.v(TAG, "enqueueListMainRefresh");
        mainHandler.removeCallbacks(listRefreshTask);
        mainHandler.postDelayed(listRefreshTask, 800); //debounce, so that many calls refresh only once
    }

    /** Read from DB and return a new list.
     * @return new list read from DB, empty if nothing was read.
     */
    @SuppressWarnings("unchecked")
    public static List<DBDataItem> readRealListMain() {
        // Runs the read through TaskRunner.ensureSingleCall under a fixed key; a null result
        // becomes a new empty list, so callers never receive null.
        List<DBDataItem> newData = (List<DBDataItem>) TaskRunner.ensureSingleCall(TAG + ", readRealListMain", new AppTaskRunner((byte) 2));
        if(newData != null) return newData;
        return new ArrayList<>();
    }

    /** Clear noti duplicates.
     * @param task  to submit progress to UI, can be null
     * @return Returns total number of notifications deleted.
     */
    public static long removeDuplicates(@Nullable SettingsDataTask task) {
        DbDataSource dao = notiDao;
        String logTag = "removeDuplicates";
        Log.v(TAG, logTag);

        try {
            // One id per package that still has rows; id 0 is skipped below.
            int[] packageIds = dao.selectInts("SELECT id_package FROM noti GROUP BY id_package");
            if(packageIds.length == 0) {
                Log.v(TAG, logTag + ": no packages");
                return 0;
            }
            long timeWindowMs = Duration.ofHours(2).toMillis();
            long totalChanges = 0;
            // 1. First DELETE duplicates without picture, when a duplicate with picture exists.
            // 2. Then DELETE remaining duplicates, keeping the newest one.
            NotiTable tDao = (NotiTable) dao;
            int packageCount = packageIds.length;
            for (int i = 0; i < packageCount; i++) {
                int pid = packageIds[i];
                if(pid == 0) continue;

                // 1st DELETE: remove only the duplicates that do NOT have a picture
                String delNoPic = "DELETE FROM noti WHERE " +
                        "id_package = " + pid + " AND " +
                        "picture IS NULL AND EXISTS (" +
                        "  SELECT 1 FROM noti AS n2" +
                        "   WHERE n2.id_package = " + pid +
                        "     AND n2.time >= noti.time - " + timeWindowMs +
                        "     AND n2.time <= noti.time + " + timeWindowMs +
                        "     AND COALESCE(n2.title,'') = COALESCE(noti.title,'')" +
                        "     AND COALESCE(n2.text,'') = COALESCE(noti.text,'')" +
                        "     AND COALESCE(n2.textBig,'') = COALESCE(noti.textBig,'')" +
                        "     AND COALESCE(n2.ticker,'') = COALESCE(noti.ticker,'')" +
                        "     AND n2.picture IS NOT NULL );";
                tDao.execSql(delNoPic, null);
                totalChanges += DbDataSource.getLastChanges();

                // 2nd DELETE: remove the remaining duplicates with same title, text, textBig and ticker, keeping the newest
                String delWithPic = "DELETE FROM noti WHERE " +
                        "id_package = " + pid + " AND EXISTS (" +
                        "  SELECT 1 FROM noti AS n2" +
                        "   WHERE n2.id_package = " + pid +
                        "     AND n2.time >= noti.time - " + timeWindowMs +
                        "     AND n2.time <= noti.time + " + timeWindowMs +
                        "     AND n2._id > noti._id" +
                        "     AND COALESCE(n2.title,'') = COALESCE(noti.title,'')" +
                        "     AND COALESCE(n2.text,'') = COALESCE(noti.text,'')" +
                        "     AND COALESCE(n2.textBig,'') = COALESCE(noti.textBig,'')" +
                        "     AND COALESCE(n2.ticker,'') = COALESCE(noti.ticker,'') );";
                tDao.execSql(delWithPic, null);
                totalChanges += DbDataSource.getLastChanges();

                if(task != null) {
                    // Progress counts packages done, e.g. the first of three packages gives 1 *
                    // 100 / 3 = 33 percent.
                    int percentage = (i + 1) * 100 / packageCount;
                    task.showProgress(percentage, totalChanges);
                }
            }
            Log.v(TAG, logTag + ", total: " + totalChanges);
            return totalChanges;
        } catch (Exception e) {
            Log.e(TAG, logTag, e);
        }
        return 0;
    }

    // Shows a loading dialog, then runs DeleteNotificationsTask in the background and the given
    // runnable after it.
    public static void removeNotificationsByPackageId(@NonNull Context context, int packageId, int listType) {
        String logTag = "removeNotificationsByPackageId";
        Log.v(TAG, logTag + ": " + packageId);

        DialogHelper.showLoading(context, AppBase.getLocalizedString(R.string.wait));

        TaskRunner.executeThenRun("NotificationStorage, removeNotificationsByPackageId",
                new DeleteNotificationsTask(packageId, listType),
                new com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable((byte) 9));
    }

    public static void removeCustomView(int id) {
        TaskRunner.ensureAsyncResult("NotificationStorage, removeCustomView: " + id, new DbActionSupplier((byte) 1, id));
    }

    public static void remove(DBDataItem dbItem) {
        Log.v(TAG, "remove" + (AppBase.debuggable ? ": " + dbItem : ""));
        // The package id and row id are read here, before the item is handed to the background
        // task.
        int packageId = dbItem.getInt("id_package");
        long itemId = dbItem.getDataId();

        TaskRunner.ensureAsyncResult(TAG + ", remove", new ItemRemoveTask(dbItem, packageId, itemId));
    }

    /** Package will add to the db if does not exists. */
    public static DBDataItem getOrAddPackageByName(String requestedPackageName, String fallbackAppLabel, byte[] fallbackMiniIcon) {
        String logTag = "getOrAddPackageByName";

        Log.v(TAG, logTag + ": " + requestedPackageName + ", fallback: " + fallbackAppLabel + ", has fallback icon: " + (fallbackMiniIcon != null));
        // An empty package name returns null, which makes add drop the notification.
        if(TextUtils.isEmpty(requestedPackageName)) return null;
        // getPackages only starts loading when the cache is empty, so the cache can still be empty
        // here and the DB query below covers that case.
        getPackages();

        DBDataItem resultItem = packageCache.values().stream().filter(item -> requestedPackageName.equals(item.getStringOrEmpty("package"))).findFirst().orElse(null);
        if(resultItem == null) { //if cache is missing the package, trying to find it in the db
            // Single quotes are doubled for the SQL literal, e.g. a'b becomes 'a''b'.
            ArrayList<DBDataItem> resultArr = packageDao.selectWhere("package='" + requestedPackageName.replace("'", "''") + "'");
            if(!resultArr.isEmpty())
                resultItem = resultArr.get(0);
        }

        if(resultItem != null) { //found
            Log.v(TAG, logTag + ", found id: " + resultItem.getDataId() + ", for: " + requestedPackageName);
            //refresh name and icon if possible, but not while maintenance is running
            if(!WorkerParent.maintenanceLock.isLocked()) {
                // Rows last updated more than three days ago (259,200,000 ms) are refreshed, and
                // only when SystemUtils.getAppName returns a name.
                if (resultItem.getLong("updated") < System.currentTimeMillis() - Duration.ofDays(3).toMillis()) { //update in three days
                    String activeAppName = SystemUtils.getAppName(requestedPackageName);
                    if (activeAppName != null) {
                        Log.v(TAG, logTag + ", need refresh, do update, for: " + requestedPackageName);
                        resultItem.putObject(System.currentTimeMillis(), "updated");
                        resultItem.putObject(activeAppName, "title");
                        // The app icon is scaled to fit 144 x 144 and stored losslessly, or null
                        // when no bitmap is produced.
                        Bitmap packageIcon = ImageUtils.resizeBitmapIfNeeded(ImageUtils.drawableToBitmap(SystemUtils.getAppIcon(requestedPackageName), true), 144, 144);
                        resultItem.putObject(packageIcon == null ? null : ImageUtils.getBitmapAsByteArray(packageIcon, ImageUtils.losslessFormat, 100), "icon");
                        // The update holds the packageDao monitor and DBManager.lock and is
                        // skipped when the database is closed.
                        synchronized (packageDao) {
                            Log.v("DBDataSource", "update [notiPackage]" + (AppBase.debuggable ? ": " + resultItem : ""));
                            if (!DBManager.isClosed()) {
                                try (ScopedLock ignored = new ScopedLock(DBManager.lock)) {
                                    String[] columns = PackageTable.columns;
                                    String[] columnTypes = PackageTable.columnTypes;
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("UPDATE ");
                                    builder.append("notiPackage");
                                    builder.append(" SET ");
                                    // Builds "UPDATE notiPackage SET c0=?, c1=?, c2=?, c3=? WHERE
                                    // _id = ?;" from the first four entries of
                                    // PackageTable.columns, so the row id is bound as parameter 5.
                                    for (int i = 0; i < 4; i++) {
                                        builder.append(columns[i]);
                                        builder.append("=?");
                                        if (i < 3) {
                                            builder.append(", ");
                                        }
                                    }
                                    builder.append(" WHERE ");
                                    builder.append("_id");
                                    builder.append(" = ?;");
                                    Log.v("DBDataSource", "update: " + builder);
                                    try (SQLiteStatement statement = DBManager.getInstance().getConnection().prepare(builder.toString())) {
                                        DbDataSource.bindItem(statement, resultItem, columns, columnTypes);
                                        statement.bindLong(5, resultItem.getDataId());
                                        statement.step();
                                        try (SQLiteStatement changes = DBManager.getInstance().getConnection().prepare("SELECT changes();")) {
                                            if (changes.step()) {
                                                changes.getLong(0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        DBManager.logThrowable("DBDataSource, update [notiPackage]", e, false);
                                    }
                                }
                            }
                        }
                        // The cached copy of this row is now stale, so the whole cache is dropped
                        // and reloaded on the next getPackages call.
                        packageCache.clear();
                    } else {
                        Log.v(TAG, logTag + ", need refresh, but name is null, so cancel, for: " + requestedPackageName);
                    }
                }
            }
        } else { //not found, add to the db
            byte[] bytesIconPkg = null;
            String finalNameExists = SystemUtils.getAppName(requestedPackageName);
            //if app name is not available, use the fallback label or the package name
            if(finalNameExists == null) finalNameExists = TextUtils.isEmpty(fallbackAppLabel) ? requestedPackageName : fallbackAppLabel;
            Bitmap packageIcon = ImageUtils.resizeBitmapIfNeeded(ImageUtils.drawableToBitmap(SystemUtils.getAppIcon(requestedPackageName), true), 144, 144);
            if(packageIcon != null)
                bytesIconPkg = ImageUtils.getBitmapAsByteArray(packageIcon, ImageUtils.losslessFormat, 100);
            // The caller's icon bytes are used only when no app icon could be rendered.
            if(bytesIconPkg == null) {
                bytesIconPkg = fallbackMiniIcon; //use from notification
            }
            resultItem = new DBDataItem();
            resultItem.putObject(System.currentTimeMillis(), "updated");
            resultItem.putObject(requestedPackageName, "package");
            resultItem.putObject(finalNameExists, "title");
            resultItem.putObject(bytesIconPkg, "icon");
            long dbPackageNewItemId = packageDao.insert(resultItem);
            Log.v(TAG, logTag + ", create new item, id: " + (int)dbPackageNewItemId + ", for: " + requestedPackageName);
            // Clearing the cache makes the next getPackages call load the new row.
            packageCache.clear();
        }
        return resultItem;
    }

    /** Get package item by id. */
    @Nullable
    public static DBDataItem getPackageById(int packageId) {
        // Returns null for an unknown id, and also while the cache is still loading.
        return getPackages().getOrDefault(packageId, null);
    }

    /** @return packages cache, its loading is started if it is empty */
    @NonNull
    public static ConcurrentHashMap<Integer, DBDataItem> getPackages() {
        // Always returns the same map instance; the async load fills it later, so the first call
        // can return it empty.
        if(!packageCache.isEmpty()) return packageCache; //return already cached
        TaskRunner.ensureAsyncResult(TAG + ", getPackages", new AppTaskRunner((byte) 0));
        return packageCache;
    }

    public static String[] getCommaList(String prefKey) {
        String listStr = SettingsUtils.getString2(prefKey, "");
        // Returns null when the setting is unset or empty.
        if(TextUtils.isEmpty(listStr)) return null;
        return listStr.split(",");
    }

    public static String makeNotificationKey(int originId, String packageName, long postTime) {
        return originId + "|" + packageName + "|" + postTime;
    }

    /** Checks whether text repeats first or second, alone or as "first" + separator + "second". */
    public static boolean isTextDuplicate(String text, String first, String second) {
        // An empty text counts as a duplicate, so nothing is saved for it.
        if(TextUtils.isEmpty(text))
            return true;
        if(first == null) first = "";
        if(second == null) second = "";
        if(first.isEmpty() && second.isEmpty())
            return false;
        // A whole match against either field allows no tail (maxTail 0), apart from trailing
        // whitespace or an ellipsized shortening.
        if(!first.isEmpty() && isPrefixMatch(0, text, 0, first) || !second.isEmpty() && isPrefixMatch(0, text, 0, second))
            return true;
        if(first.isEmpty() || second.isEmpty())
            return false;
        // The combined form needs text to start with the whole first string and continue past it.
        int length = first.length();
        if(text.length() <= length || !text.regionMatches(0, first, 0, length))
            return false;
        // skip separators after the first text
        int i;
        for(i = length; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean separator;
            switch(c) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case ':':
                case '|':
                case '\u00a0':
                case '\u00b7':
                case '\u2022':
                case '\u23af':
                case '\u2574':
                case '\u2013':
                case '\u2014':
                case '\u2500':
                case '\u2501':
                case ',':
                case '-':
                case '.':
                case '/':
                    separator = true;
                    break;
                default:
                    separator = Character.isWhitespace(c);
                    break;
            }
            if(!separator) break;
        }
        // At least one separator and some text after it are required; the rest then has to start
        // with second, allowing up to 20 extra characters, e.g. "Anna: See you" with first "Anna"
        // and second "See you" matches from index 6.
        if(i > length && i < text.length())
            return isPrefixMatch(i, text, 20, second);
        return false;
    }

    /** Checks whether text from start begins with other (followed by at most maxTail non-blank chars),
     * or is a shortened copy of other ending with an ellipsis. */
    public static boolean isPrefixMatch(int start, String text, int maxTail, String other) {
        int available = text.length() - start;
        int length = other.length();
        if(available <= 0 || length == 0)
            return false;
        // Full match: other appears at start and what follows, trimmed of whitespace at both ends,
        // has at most maxTail chars; "Hello world" against "Hello" with maxTail 0 leaves "world",
        // 5 chars, so false.
        if(available >= length && text.regionMatches(start, other, 0, length)) {
            int from = start + length;
            int end = text.length();
            while(from < end && Character.isWhitespace(text.charAt(from))) from++;
            while(end > from && Character.isWhitespace(text.charAt(end - 1))) end--;
            return end - from <= maxTail;
        }
        // Shortened match: after trailing whitespace is cut, text ends with "…" or "..." and the
        // part before it, at least 10 chars and no longer than other, starts other. "Meeting
        // moved…" against "Meeting moved to Friday" gives a 13-char prefix and matches.
        int end = text.length();
        while(end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        int visible = end - start;
        int prefixLength;
        if(visible > 1 && text.charAt(end - 1) == '\u2026') {
            prefixLength = visible - 1;
        } else if(visible > 3 && text.charAt(end - 1) == '.' && text.charAt(end - 2) == '.' && text.charAt(end - 3) == '.') {
            prefixLength = visible - 3;
        } else {
            prefixLength = -1;
        }
        if(prefixLength >= 10 && prefixLength <= length)
            return text.regionMatches(start, other, 0, prefixLength);
        return false;
    }

    /** Remembers the package of a notification added while the screen is locked. */
    public static void markAsPendingRedacted(StatusBarNotification sbn) {
        // Keeps a semicolon-joined list of package names, each at most once, capped at 50.
        final int MAX_PENDING = 50;

        if(sbn == null) return;
        String packageName = sbn.getPackageName();
        if(TextUtils.isEmpty(packageName)) return;
        String prefKey = "pending_redacted_notifications";
        String dataStr = SettingsUtils.getString2(prefKey, "");
        List<String> list;
        if(TextUtils.isEmpty(dataStr)) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(Arrays.asList(dataStr.split(";")));
        }
        if(list.contains(packageName)) return; //already in list
        list.add(packageName);
        // Appending a 51st name keeps only the last 50, dropping the oldest entry.
        if(list.size() > MAX_PENDING)
            list = list.subList(list.size() - MAX_PENDING, list.size()); //keep only the last MAX_PENDING items
        if(list.isEmpty()) {
            SettingsUtils.remove2(prefKey);
        } else {
            SettingsUtils.putString2(prefKey, TextUtils.join(";", list));
        }
        Log.v(TAG, "markAsPendingRedacted, added pkg: " + packageName);
    }

    /**
     * Notify all UI elements that could show the state of NotificationStorage.
     * @param packageId package of the changed notifications, or 0 for all
     * @param fromName to detect source method name
     * @param lastId last data id in the table
     */
    public static void notifyStorageUpdated(int packageId, String fromName, long lastId) {
        // Source and last row id travel with the bundle; packageId 0 is used by cleaning calls for
        // all packages.
        Bundle data = new Bundle();
        data.putCharSequence("action", "NOTIFICATION_STORAGE_UPDATED");
        data.putInt("packageId", packageId);
        data.putCharSequence("source", fromName);
        data.putLong("lastId", lastId);
        // Bundles are stored by package id under the cache's own lock, and the scheduler run is
        // pushed back to 300 ms after the latest call.
        synchronized (SharedState.sparseCache) {
            SharedState.sparseCache.put(data.getInt("packageId", 0), data);
        }
        mainHandler.removeCallbacks(SharedState.scheduler);
        mainHandler.postDelayed(SharedState.scheduler, 300);
    }

    // CLEANING

    /** Clean data over the days limit and the per app limit from the storage */
    public static void cleanByLimits() {
        Log.v(TAG, "cleanByLimits");
        // SystemUtils.asInt is given 365 days as the default for the "limit_days" setting.
        int limitDays = SystemUtils.asInt(365, SettingsUtils.getString2("limit_days", null));
        long limitDaysDateMs = Instant.now().minus(Duration.ofDays(limitDays)).toEpochMilli();
        Log.v(TAG, "checkLimitDays, delete older than: " + TimeUtils.formatDateTime(limitDaysDateMs) + ", days: " + limitDays);

        DbDataSource dao = notiDao;
        // Deletes rows older than the limit before the per-app pass, which then sees fewer rows.
        dao.execSql("DELETE FROM noti WHERE time<" + limitDaysDateMs, null);
        boolean deletedOld = DbDataSource.getLastChanges() > 0;

        int[] packagesId = dao.selectInts("SELECT id_package FROM noti GROUP BY id_package");
        if(packagesId.length == 0) {
            Log.v(TAG, "cleanByLimits: packages result is empty");
            if(deletedOld) {
                notifyStorageUpdated(0, "cleanByLimits", 0);
                NotificationStorage.enqueueListMainRefresh(); //enqueue refresh to dismiss deleted items
            }
            return;
        }

        Log.v(TAG, "cleanByLimits: packages count: " + packagesId.length);

        int limitPerApp = SystemUtils.asInt(100, SettingsUtils.getString2("limit_per_app", null));
        AtomicBoolean hasChanges = new AtomicBoolean(deletedOld);
        for (int packageId : packagesId) {
            if(packageId == 0) continue;
            // Finds the time of the limitPerApp-th newest row (OFFSET limit - 1, so the 100th for
            // a limit of 100); no row means the app has fewer rows and is skipped.
            long[] resultRows = dao.selectLongs("SELECT time FROM noti WHERE id_package=" + packageId + " ORDER BY time DESC, _id DESC LIMIT 1 OFFSET " + (limitPerApp - 1), null);
            if(resultRows.length == 0) continue;
            long firstTime = resultRows[0];
            if(firstTime == 0) {
                Log.v(TAG, "checkLimitPerApp: " + packageId + ", firstTime is zero");
                continue;
            }

            // Deletes strictly older rows only, so rows sharing the boundary time all stay and the
            // count can end slightly above the limit.
            dao.execSql("DELETE FROM noti WHERE id_package='" + packageId + "' AND time<" + firstTime, null);
            // The flag is set after any per-app delete, even one that removed nothing, which
            // triggers the notify and refresh below.
            hasChanges.set(true);
        }
        if(hasChanges.get()) {
            notifyStorageUpdated(0, "cleanByLimits", 0);
            NotificationStorage.enqueueListMainRefresh(); //enqueue refresh to dismiss deleted items
        }
    }

    /** Remove notifications whose texts, picture and custom view are all empty. */
    public static long cleanEmptys() {
        String logTag = "cleanEmptys";
        try {
            // Icon columns are not checked, so a row with only icons is deleted; whitespace-only
            // texts and zero-length blobs count as empty.
            notiDao.execSql("DELETE FROM noti WHERE "
                    + "(title IS NULL OR TRIM(title) = '') AND "
                    + "(ticker IS NULL OR TRIM(ticker) = '') AND "
                    + "(text IS NULL OR TRIM(text) = '') AND "
                    + "(textBig IS NULL OR TRIM(textBig) = '') AND "
                    + "(picture IS NULL OR LENGTH(picture) = 0) AND "
                    + "(customView IS NULL OR LENGTH(customView) = 0)", null);
            long changes = DbDataSource.getLastChanges();
            Log.v(TAG, logTag + ": " + changes);
            return changes;
        } catch (Exception e) {
            Log.e(TAG, logTag, e);
        }
        return 0;
    }

    /** Clears RemoteViews older than 7 days. */
    public static long cleanOldRemoteViews() {
        String logTag = "cleanOldRemoteViews";
        long limitRemoteViewsDays = Instant.now().minus(Duration.ofDays(7)).toEpochMilli();
        Log.v(TAG, logTag + ", delete older than: " + TimeUtils.formatDateTime(limitRemoteViewsDays));

        DbDataSource dao = notiDao;
        // Rows stay; only their customView is cleared once they are older than seven days.
        dao.execSql("UPDATE noti SET customView=null WHERE time<" + limitRemoteViewsDays + " AND customView IS NOT NULL", null);
        return DbDataSource.getLastChanges();
    }

    /** Starts loading the packages cache, so the lists can show app names and icons. */
    public static void init() {
        // Only starts the asynchronous package cache load; callers cannot rely on the cache being
        // filled on return.
        getPackages();
    }

    /** The main list (newest notification of each app, with its count) read from the DB. */
    public static List<DBDataItem> getListMain() {
        return readRealListMain();
    }

    public static void addPackageToIgnored(String packageName) {
        // This is the same list canBeAdded checks, so ignored packages are rejected from the next
        // notification on.
        addPackageTo("NotificationStorage_disabled_packages", packageName);
    }

    public static void removePackageFromIgnored(String packageName) {
        removePackageFrom("NotificationStorage_disabled_packages", packageName);
    }

    public static String[] getPackagesIgnored() {
        return getCommaList("NotificationStorage_disabled_packages");
    }

    /** Share text of one notification: title, text, big text and sub text, one a line, empty ones left out. */
    public static String makeShareText(DBDataItem item) {
        // Returns null for a null item and an empty string when all four fields are blank.
        if(item == null) return null;
        StringBuilder text = new StringBuilder();
        for(String key : new String[]{"title", "text", "textBig", "textSub"}) {
            String value = item.getStringOrEmpty(key).trim();
            if(value.isEmpty()) continue;
            if(text.length() > 0) text.append("\n");
            text.append(value);
        }
        return text.toString();
    }

    /** Deletes the notifications posted before the local date that is days days ago (local midnight). */
    public static long deleteLocalDateOlderThanDays(int days) {
        // Counts from local midnight, so days = 1 deletes everything before the start of yesterday
        // in the system time zone.
        long limitMs = java.time.LocalDate.now().minusDays(days).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        return deleteNotificationsBefore(limitMs, "deleteLocalDateOlderThanDays");
    }

    /** Deletes the notifications older than days * 24 hours. */
    public static long deleteNotificationsOlderThanDays(int days) {
        // A rolling window ending now; days = 1 deletes rows older than exactly 24 hours.
        long limitMs = Instant.now().minus(Duration.ofDays(days)).toEpochMilli();
        return deleteNotificationsBefore(limitMs, "deleteNotificationsOlderThanDays");
    }

    private static long deleteNotificationsBefore(long limitMs, String logTag) {
        Log.v(TAG, logTag + ", delete older than: " + TimeUtils.formatDateTime(limitMs));
        // Nothing is deleted while DBManager reports upgrade mode.
        if(DBManager.isUpgradeMode()) return 0;
        long changes = 0;
        try (ScopedLock ignored = new ScopedLock(DBManager.lock)) {
            androidx.sqlite.SQLiteConnection connection = notiDao.getDatabase();
            // The limit is bound as a parameter, and changes() is read on the same connection
            // right after, under the same lock, so it counts this delete.
            try (SQLiteStatement statement = connection.prepare("DELETE FROM noti WHERE time<?")) {
                statement.bindLong(1, limitMs);
                statement.step();
            }
            try (SQLiteStatement statement = connection.prepare("SELECT changes();")) {
                if(statement.step()) changes = statement.getLong(0);
            }
        } catch (Exception e) {
            DBManager.logThrowable(TAG + ", " + logTag, e, false);
        }
        // Listeners and the main list are updated only when rows were actually deleted, with
        // "cleanByLimits" as the reported source.
        if(changes > 0) {
            notifyStorageUpdated(0, "cleanByLimits", 0);
            enqueueListMainRefresh();
        }
        return changes;
    }

    /** Deletes the app rows that no notification points at any more. */
    public static long deletePackagesWithNoNotifications() {
        // Removes package rows that no "noti" row references.
        packageDao.query("DELETE FROM notiPackage WHERE _id NOT IN (SELECT id_package FROM noti)", null);
        long changes = DbDataSource.getLastChanges();
        Log.v(TAG, "deletePackagesWithNoNotifications: " + changes);
        if(changes > 0) {
            // Dropping the caches makes later lookups reload without the deleted package rows.
            clearPackagesCache();
            packageDao.packageIds = null;
        }
        return changes;
    }

    public static void clearPackagesCache() {
        Log.v(TAG, "clearPackagesCache");
        // Clears under the map's own monitor, then drops PackageTable's name-to-id lookup so it is
        // rebuilt as well.
        synchronized (packageCache) {
            NotificationStorage.packageCache.clear();
        }
        // the name -> id lookups of PackageTable.getPackageId go with it
        packageDao.packageIds = null;
    }
}
