package net.lormelix.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;


import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.BreakIterator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.WeakHashMap;

import android.app.Activity;

/**
 * The class with helpful methods related to Android device itself, Android API, hardware, memory, internal storage, files etc.
 */

@SuppressWarnings({"SameParameterValue"})
public abstract class SystemUtilsBase {
    // Filled lazily by packageManager() and reused from then on.
    public static PackageManager packageManager;           //cached pm

    // -1 means not read yet. Only getMemoryValue(0) sets it, with the device total in bytes.
    public static long totalMemoryCache = -1;              //cached total system memory, in bytes
    // -1 means not read yet. getMaxHeapKb sets it once from Runtime.maxMemory() in kB.
    public static int maxHeapCache = -1;                   //cached max application heap, in kB
    // -1 means not read yet. A platform value below 1 is replaced by a 24 dp fallback before being
    // stored.
    public static int statusBarIconSizeCache = -1;         //cached value for statusBarIcon size, in pixels
    // -1 means not read yet. A platform value below 1 is replaced by a 64 dp fallback before being
    // stored.
    public static int notificationIconWidthCache = -1;     //same as the above but for notification large icon size

    // Indexed by the power of 1024 in formatFileSize, so the table covers sizes below 1024^5
    // bytes.
    public static final String[] sizeUnits = new String[] { "B", "kB", "MB", "GB", "TB" };     //values for fileSize
    public static final androidx.core.provider.BlacklistItemOrder sharedLock = new androidx.core.provider.BlacklistItemOrder((byte) 8);

    // Width and height are read together on the first getScreenDimension call. Only the width is
    // checked for -1.
    public static int screenWidthPx = -1;                  //cache for screen width
    public static int screenHeigthPx = -1;                 //cache for screen height

    public static int cachedFlag = -1;
    // -1 means unknown, 1 means emulator, 0 means a real device. Set once by isEmulator.
    public static int emulatorCache = -1;                  //cache for isEmulator
    public static int cachedValue = -1;
    public static int cachedOther = -1;
    public static int notificationIconLargeHeight = -1;

    // Created on first use in isSystemApp. Entries are never removed, so a stored answer lasts for
    // the process lifetime.
    public static androidx.collection.ArrayMap<String, Boolean> packageFlagCache;  //cache for isSystemApp: package name as key -> boolean

    //context cannot be null
    public static int dpToPx(@NonNull Context context, int dp) {
        // The cast truncates. For example, 10 dp at density 2.625 gives 26.25, which becomes 26
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // The directory sits under the app's private files dir. It is created on demand, and the File
    // is returned whether or not mkdirs succeeds.
    public static File getUserDirectory() {
        File file = new File(AppBase.instance.getFilesDir(), "tmp_import_export");
        net.lormelix.util.Log.v("HFileSystem", "getUserDirectory: " + file.getAbsolutePath());
        if(!file.exists()) {
            net.lormelix.util.Log.v("HFileSystem", "getUserDirectory: dir not exists, create");
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return file;
    }

    public static String formatColor(int color, boolean alpha) {
        if(alpha) {
            // %08X prints the int as unsigned hex, so alpha comes first, e.g. 0xFF336699 gives
            // "#FF336699".
            return String.format("#%08X", color);
        } else {
            // The mask drops the alpha byte. Without it, any opaque (negative) color would print
            // eight digits instead of six, e.g. 0xFF336699 gives "#336699".
            return String.format("#%06X", (0xFFFFFF & color));
        }
    }

    public static SpannableString makeSmallText(CharSequence source) {
        // Null or empty input gives an empty span rather than throwing.
        if(TextUtils.isEmpty(source))
            return new SpannableString("");

        SpannableString ss = new SpannableString(source);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static SpannableString makeColoredText(int color, String text) {
        // Unlike makeSmallText, text must not be null here.
        if(text.isEmpty())
            return new SpannableString("");

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    // Each element of what is passed on as one inset definition. Nothing happens for a finishing
    // activity, an empty definition list or an empty content frame.
    public static void applyInsets(Activity activity, Object[]... what) {
        if(activity.isFinishing())
            return;

        if(what.length == 0) {
            net.lormelix.util.Log.w("HDevice", "setupInsets, empty defs");
            return;
        }

        ViewGroup mainLayout = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout the activity set as its content.
        View rootView = mainLayout.getChildAt(0);
        if(rootView == null) {
            net.lormelix.util.Log.w("HDevice", "setupInsets, root view missing");
            return;
        }

        net.lormelix.util.Log.v("HDevice", "setupInsets, defs: " + what.length);
        androidx.transition.CallbackDispatcher listener = new androidx.transition.CallbackDispatcher(what, rootView, (byte) 17);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, listener);
    }

    // Hides the status and navigation bars of the window; a swipe shows them for a while.
    public static void applyLightStatusBar(Activity activity) {
        if(activity.isFinishing())
            return;

        Window window = activity.getWindow();
        View view = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, view);
        wic.hide(3);
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Shows the status and navigation bars again.
    public static void applyLightStatusBarQuick(Activity activity) {
        if(activity.isFinishing())
            return;

        Window w = activity.getWindow();
        View v = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(w, v);
        ic.show(3);
    }

    /**
     * Make capital the first letter of every word in the string, supports UTF-16. e.g. "my line 1s" will turn to "My Line 1s".
     * @param text input string
     * @return input string, but first letter of each word with capital
     */
    @NonNull
    public static String capitalizeWords(String text, Locale locale) {
        if(TextUtils.isEmpty(text))
            return "";

        if(locale == null) locale = SystemUtils.getCurrentLocale();

        // A character instance breaks on grapheme clusters. A surrogate pair or a letter with
        // combining marks is therefore uppercased as one unit and never split.
        BreakIterator bi = BreakIterator.getCharacterInstance(locale);
        bi.setText(text);

        // Only a capacity hint. Uppercasing can lengthen a cluster, e.g. "ß" becomes "SS" in many
        // locales.
        StringBuilder sb = new StringBuilder(text.length());
        int s = bi.first();
        int e = bi.next();
        boolean toUp = true;

        while(e != BreakIterator.DONE) {
            String token = text.substring(s, e);

            boolean hasLetters = false;
            boolean hasSpaces = false;

            int i = 0;
            while(i < token.length()) {
                int cp = token.codePointAt(i);
                hasLetters = hasLetters || Character.isLetter(cp);
                hasSpaces = hasSpaces || Character.isWhitespace(cp);
                i += Character.charCount(cp);
            }

            // A cluster is capitalized only if it has a letter and the previous cluster switched
            // toUp on.
            if(toUp && hasLetters) {
                sb.append(token.toUpperCase(locale));
            } else {
                sb.append(token);
            }

            toUp = !hasLetters && hasSpaces;
            s = e;
            e = bi.next();
        }

        return sb.toString();
    }

    /**
     * Make capital the first letter of the string, e.g. "new room" will turn to "New room".
     * @param text input string
     * @return input string, but first letter with capital
     */
    @NonNull
    public static String capitalizeFirst(String text) {
        Locale locale = SystemUtils.getCurrentLocale();
        if(TextUtils.isEmpty(text))
            return "";

        if(locale == null)
            locale = SystemUtils.getCurrentLocale();

        BreakIterator boundary = BreakIterator.getCharacterInstance(locale);
        boundary.setText(text);
        // For non-empty text, next() returns the end of the first cluster and never DONE.
        int end = boundary.next();

        // Only the first grapheme cluster is uppercased; the rest is kept exactly as given.
        String first = text.substring(0, end).toUpperCase(locale);
        String rest = text.substring(end);
        return first + rest;
    }

    /**
     * Describes a view by its class name and resource id, for logging.
     * @param view the view
     * @return description of the view
     */
    public static String describeView(View view) {
        if(view == null)
            return "null";

        String name = view.getClass().getSimpleName();
        if(view.getId() == View.NO_ID)
            return name.concat(" (no id)");

        // Ids without a resource entry, such as generated ones, make these lookups throw. The
        // catch then builds a form from the numeric id instead. For a resource id the result looks
        // like "TextView (id/title)".
        try {
            Resources res = AppBase.instance.getResources();
            return name + " (" + res.getResourceTypeName(view.getId()) + "/"
                    + res.getResourceEntryName(view.getId()) + ")";
        } catch(Throwable e) {
            return name + " #" + view.getId();
        }
    }

    public static long getBootTimeMillis() {
        // Wall clock minus time since boot, including deep sleep. For example, now 1,000,000 ms
        // and elapsed 400,000 ms give 600,000 ms. The result shifts if the wall clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Compare two strings and returns the shorter non-empty one trimmed (-white spaces). If there is a tie in
     * length, return the first one. If only one is non-empty, return it. If both are empty or null, return empty string.
     * @param a String 1
     * @param b String 2
     * @return the shorter non-empty string trimmed
     */
    public static String shorterTrimmed(String a, String b) {
        if(TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
            return "";

        // Lengths are measured after trimming, so " ab " counts as 2. A whitespace-only string
        // counts as empty.
        int aLen = a == null ? 0 : TextUtils.getTrimmedLength(a);
        int bLen = b == null ? 0 : TextUtils.getTrimmedLength(b);

        if(aLen == 0) {
            if(bLen == 0)
                return "";
            else
                return b.trim();
        } else {
            if(bLen == 0)
                return a.trim();
        }

        // Both trimmed lengths are positive here. A tie returns a, e.g. a=" ab ", b="abc" gives
        // "ab".
        return (aLen == bLen && aLen > 0) ? a.trim() : (aLen > bLen) ? b.trim() : a.trim();
    }

    /**
     * Find out whether the keyguard or the device is locked.
     * @return true if locked
     */
    public static boolean isKeyguardLocked() {
        boolean locked = false;
        try {
            KeyguardManager manager = (KeyguardManager) AppBase.instance.getSystemService(Context.KEYGUARD_SERVICE);
            if(manager != null)
                locked = manager.isKeyguardLocked() || manager.isDeviceLocked();
            return locked;
        } catch(Throwable e) {
            net.lormelix.util.Log.e("HDevice", "isKeyguardLocked", e);
            return false;
        }
    }

    /**
     * Get human readable formatted file size, e.g. "1.5 kB".
     * @param size size in bytes
     * @return formatted file size
     */
    public static String formatFileSize(long size) {
        // Zero and negative sizes give "0" with no unit.
        if(size <= 0)
            return "0";

        // Floor of log base 1024. For example, 1536 gives 1.058, so 1, and then 1536/1024 = "1.5
        // kB". 1023 gives 0, so "1,023 B". Grouping and the decimal sign follow the default
        // locale.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + sizeUnits[digitGroups];
    }

    /**
     * Returns the notification large icon width.
     * @return notification large icon width.
     */
    public static int getNotificationIconLargeWidth() {
        if(notificationIconWidthCache > -1)
            return notificationIconWidthCache;

        Resources res = AppBase.instance.getResources();

        try {
            // getIdentifier returns 0 when the platform has no such dimen, which skips the read
            // and leads to the fallback.
            int id = res.getIdentifier("notification_large_icon_width", "dimen", "android");
            if(id > 0) notificationIconWidthCache = res.getDimensionPixelSize(id);
        } catch(Exception e) { /* ignore */ }

        if(notificationIconWidthCache < 1)
            notificationIconWidthCache = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, res.getDisplayMetrics());

        net.lormelix.util.Log.v("HDevice", "getNotificationIconLargeWidth: " + notificationIconWidthCache);
        return notificationIconWidthCache;
    }

    /**
     * Returns the status bar icon size.
     * @return status bar icon size.
     */
    public static int getStatusBarIconSize() {
        if(statusBarIconSizeCache > -1)
            return statusBarIconSizeCache;

        Resources res = AppBase.instance.getResources();

        try {
            // getIdentifier returns 0 when the platform has no such dimen, which skips the read
            // and leads to the fallback.
            int id = res.getIdentifier("status_bar_icon_size", "dimen", "android");
            if(id > 0) statusBarIconSizeCache = res.getDimensionPixelSize(id);
        } catch(Exception e) { /* ignore */ }

        if(statusBarIconSizeCache < 1)
            statusBarIconSizeCache = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, res.getDisplayMetrics());

        net.lormelix.util.Log.v("HDevice", "getStatusBarIconSize: " + statusBarIconSizeCache);
        return statusBarIconSizeCache;
    }

    /**
     * Returns the max application heap in kB.
     * @return max heap in kB
     */
    public static int getMaxHeapKb() {
        if(maxHeapCache == -1)
            maxHeapCache = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        return maxHeapCache;
    }

    /**
     * Returns a screen dimension in pixels: 2 width, 3 height, 5 larger side, 6 smaller side.
     * @param which what to get
     * @return dimension in pixels or -1 for an unknown request
     */
    public static int getScreenDimension(int which) {
        // Values are kept from the first call. Codes 2 and 3 therefore reflect the orientation at
        // that moment, while 5 and 6 do not depend on orientation.
        if(screenWidthPx == -1) {
            DisplayMetrics metrics = AppBase.instance.getResources().getDisplayMetrics();
            screenWidthPx = metrics.widthPixels;
            screenHeigthPx = metrics.heightPixels;
        }

        switch(which) {
            case 2:
                return screenWidthPx;
            case 3:
                return screenHeigthPx;
            case 5:
                return Math.max(screenWidthPx, screenHeigthPx);
            case 6:
                return Math.min(screenWidthPx, screenHeigthPx);
            default:
                return -1;
        }
    }

    /**
     * Get a memory value in bytes: 0 total system memory, 1 available system memory,
     * 2 used heap, 3 remaining heap, 4 total PSS of this process.
     * @param market what to get
     * @return value in bytes or 0 in error case
     */
    public static long getMemoryValue(int market) {
        // Once cached, the total is returned directly. Otherwise code 0 falls through to the
        // shared ActivityManager lookup below.
        if(market == 0) {
            if(totalMemoryCache != -1)
                return totalMemoryCache;

        } else if(market == 3) {
            // Heap the process can still grow into: the maximum heap minus what is used now.
            return Runtime.getRuntime().maxMemory() - getMemoryValue(2);

        } else if(market == 2) {
            Runtime rt = Runtime.getRuntime();
            // Used heap is the allocated heap minus its free part. It does not include the heap
            // not yet claimed up to maxMemory.
            return rt.totalMemory() - rt.freeMemory();

        } else if(market == 4) {
            int[] pids = new int[] {android.os.Process.myPid()};
            ActivityManager activityManager = (ActivityManager) AppBase.instance.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                // getTotalPss is in kB. Widening to long before << 10 (times 1024) avoids int
                // overflow, e.g. 51200 kB gives 52428800 bytes.
                return ((long) activityManager.getProcessMemoryInfo(pids)[0].getTotalPss()) << 10;
            } else {
                return 0;
            }

        } else if(market != 1) {
            return 0;
        }

        ActivityManager activityManager = (ActivityManager) AppBase.instance.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if(activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            // Only the total is cached, because available memory changes all the time.
            if(market == 0)
                return totalMemoryCache = memoryInfo.totalMem;
            else
                return memoryInfo.availMem;
        } else {
            return 0;
        }
    }

    /**
     * Find out whether the current Android device is emulator.
     * @return true if current device is emulator
     */
    public static boolean isEmulator() {
        if(emulatorCache != -1)
            return (emulatorCache == 1);

        // Each field must equal a list entry exactly and case-sensitively. A hardware value like
        // "generic_x86" does not match "generic".
        if(containsCommaSeparated(Build.DEVICE, "goldfish,vbox") ||
                containsCommaSeparated(Build.HARDWARE, "ranchu,generic,vbox") ||
                containsCommaSeparated(Build.MANUFACTURER, "Genymotion") ||
                containsCommaSeparated(Build.MODEL, "Android SDK built for x86,Sdk_gphone_arm64,Sdk_gphone")) {
            emulatorCache = 1;
            return true;
        }

        emulatorCache = 0;
        return false;
    }

    /**
     * Checks if an item exists in a comma-separated string ignoring whitespace after commas
     * @param item the string to check
     * @param commaSeparatedValues string containing comma-separated values
     * @return true if item is present in the list, false otherwise
     */
    public static boolean containsCommaSeparated(String item, String commaSeparatedValues) {
        Collection<String> list;
        if(TextUtils.isEmpty(commaSeparatedValues)) {
            list = Collections.emptyList();
        } else {
            // Splits on a comma plus any following whitespace. For example, "a, b,c" gives [a, b,
            // c]. Leading space before the first entry and trailing space before a comma are kept.
            list = Arrays.asList(commaSeparatedValues.split(",\\s*"));
        }

        // A null item never matches, and an empty list matches nothing.
        return item != null && list != null && list.stream().anyMatch(item::equals);
    }

    public static boolean isSystemApp(String packageName) {
        // An empty name returns false without being cached.
        if(TextUtils.isEmpty(packageName))
            return false;

        if(packageFlagCache == null)
            packageFlagCache = new androidx.collection.ArrayMap<>(0);

        if(packageFlagCache.containsKey(packageName))
            return Boolean.TRUE.equals(packageFlagCache.get(packageName));

        try {
            ApplicationInfo appInfo = SystemUtils.packageManager().getApplicationInfo(packageName, 0);
            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            packageFlagCache.put(packageName, isSystem);
            return isSystem;
        } catch(Exception e) {
            // Failures, such as a package that is not installed, are cached as false. A later
            // install is not seen until the process restarts.
            packageFlagCache.put(packageName, false);
            return false;
        }
    }

    /**
     * Converts an input object to a {@code byte[]} if it is of that type, otherwise returns the specified fallback value.
     * @param obj input object
     * @param fallbackValue value to return if {@code obj} is not a {@code byte[]}
     * @return {@code obj} as a {@code byte[]}, or {@code fallbackValue} if {@code obj} is not a {@code byte[]}
     */
    @Nullable
    public static byte[] asByteArray(Object obj, byte[] fallbackValue) {
        if(obj instanceof byte[])
            return (byte[]) obj;
        else
            return fallbackValue;
    }

    /**
     * Converts an input object to an {@code int} as {@link #asNumber} does.
     * @param obj input object
     * @param fallbackValue value to return if {@code obj} cannot be converted
     * @return {@code obj} as an {@code int}, or {@code fallbackValue}
     */
    public static int asInt(int fallbackValue, Object obj) {
        // The argument order is (fallback, obj), the reverse of asLong. The fallback is boxed, so
        // asNumber never returns null here. Fractions truncate, e.g. "3,7" gives 3.
        return asNumber(obj, fallbackValue).intValue();
    }

    /**
     * Converts an input object to a {@code long} as {@link #asNumber} does.
     * @param obj input object
     * @param fallbackValue value to return if {@code obj} cannot be converted
     * @return {@code obj} as a {@code long}, or {@code fallbackValue}
     */
    public static long asLong(Object obj, long fallbackValue) {
        // The fallback is boxed, so asNumber never returns null here. Fractions truncate toward
        // zero.
        return asNumber(obj, fallbackValue).longValue();
    }

    /**
     * Converts an input object to a {@link Number} if it is a number, a boolean or a non-blank string number representation
     * (a comma is taken as decimal point), otherwise returns the specified fallback value.
     * @param obj input object
     * @return {@code obj} as a {@link Number}, or {@code fallbackValue} if {@code obj} cannot be converted
     */
    @Nullable
    public static Number asNumber(Object obj, Number fallbackValue) {
        if(obj == null)
            return fallbackValue;

        if(obj instanceof Number) {
            // Any Number is returned as the same instance, whatever its subtype.
            return (Number) obj;
        } else if(obj instanceof Boolean) {
            // true becomes Integer 1 and false becomes Integer 0.
            return ((boolean) obj) ? 1 : 0;
        }

        try {
            // Any other object is tried through its toString() form.
            String objStr = obj.toString();
            boolean blank = true;

            int i = 0;
            while(i < objStr.length()) {
                int cp = objStr.codePointAt(i);
                if(!Character.isWhitespace(cp)) {
                    blank = false;
                    break;
                }

                i += Character.charCount(cp);
            }

            if(blank) {
                return fallbackValue;
            } else {
                objStr = objStr.trim();
                // A comma becomes the decimal point, so "1,5" gives 1.5. "1.234,5" becomes
                // "1.234.5", which fails to parse and returns the fallback.
                objStr = objStr.replace(',', '.');
                // Parsed strings always come back as Double, even "5". parseDouble also accepts
                // forms like "NaN", "Infinity" and a trailing f or d, e.g. "12f".
                return Double.parseDouble(objStr);
            }
        } catch(Exception e) {
            net.lormelix.util.Log.e("HNumber", "getAsNumber: " + obj, e);
            return fallbackValue;
        }
    }

    /**
     * Converts an input object to its {@link String} form if that is not blank,
     * otherwise returns the specified fallback value
     * @param obj input object
     * @param fallbackValue value to return if {@code obj} is null or its string form is blank
     * @return {@code obj} as a non-blank {@link String}, or {@code fallbackValue}
     */
    @Nullable
    public static String asNonBlankString(Object obj, String fallbackValue) {
        String fallResult = fallbackValue;
        if(obj != null) {
            // CharSequences go through their own toString(), and an empty one is rejected before
            // the scan.
            if(obj instanceof CharSequence) {
                final CharSequence cs = (CharSequence) obj;
                if(cs.length() > 0) {
                    String objStr = cs.toString();
                    boolean blank = true;

                    int i = 0;
                    while(i < objStr.length()) {
                        int cp = objStr.codePointAt(i);
                        if(!Character.isWhitespace(cp)) {
                            blank = false;
                            break;
                        }

                        i += Character.charCount(cp);
                    }

                    if(!blank)
                        fallResult = cs.toString();
                }
            } else {
                String objStr = obj.toString();
                boolean blank = true;

                int i = 0;
                while(i < objStr.length()) {
                    int cp = objStr.codePointAt(i);
                    if(!Character.isWhitespace(cp)) {
                        blank = false;
                        break;
                    }

                    i += Character.charCount(cp);
                }

                if(!blank)
                    fallResult = objStr;
            }
        }

        return fallResult;
    }

    /**
     * Converts an input object to a non-blank {@link String} if it is of that type,
     * otherwise returns an empty string
     * @param obj input object
     * @return {@code obj} as a non-blank {@link String}, or an empty string if {@code obj} is not a non-blank {@link String}
     */
    @NonNull
    public static String asStringOrEmpty(Object obj) {
        // Any object is accepted through its toString(), not only String, e.g. 42 gives "42". Null
        // or blank gives "".
        String ret = asNonBlankString(obj, "");
        if(ret != null)
            return ret;
        return "";
    }

    /**
     * Get application name for package name.
     * @param packageName the packageName to check
     * @return packageName's applicationName or null in error case
     */
    public static String getAppName(String packageName) {
        try {
            // Only NameNotFoundException is caught. It covers packages that are not installed or
            // not visible to this app.
            ApplicationInfo ai = packageManager().getApplicationInfo(packageName, 0);
            return String.valueOf(packageManager().getApplicationLabel(ai));
        } catch(PackageManager.NameNotFoundException e) {
            net.lormelix.util.Log.e("HApps", "getAppName", e);
            return null;
        }
    }

    /**
     * Get application icon (img) for package name.
     * @param packageName the packageName to check
     * @return packageName's applicationIcon or null in error case
     */
    public static Drawable getAppIcon(String packageName) {
        try {
            ApplicationInfo ai = packageManager().getApplicationInfo(packageName, 0);
            return ai.loadIcon(packageManager());
        } catch(Throwable e) {
            net.lormelix.util.Log.e("HApps", "getAppIcon", e);
            return null;
        }
    }

    /**
     * Returns package manager instance singleton.
     * @return the instance of package manager
     */
    public static PackageManager packageManager() {
        // Fetched once from the application context and reused for every later call.
        if(packageManager == null)
            packageManager = AppBase.instance.getPackageManager();
        return packageManager;
    }

    /**
     * Get the name of the app, which installed this app.
     * @return who installed this app, package name
     */
    @Nullable
    public static String getInstallerPackage() {
        try {
            Context context = AppBase.instance;
            String packageName = context.getPackageName();
            // May be null, for example for an app that was not installed through a store. Any
            // exception also gives null.
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch(Exception e) { /* ignore */ }

        return null;
    }

    /**
     * Opens android's app settings screen for provided packageName.
     * @param context context
     * @param packageName packageName
     * @return true if opened, false if there was no installed logic to handle the request
     */
    public static boolean openAppSettings(Context context, String packageName) {
        net.lormelix.util.Log.v("HApps", "openSettingsForPackage: " + packageName);

        if(TextUtils.isEmpty(packageName))
            return false;

        try {
            // Tries the details screen for this package first. If no activity handles it, the
            // general application list is opened instead.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            context.startActivity(intent);
            // true means startActivity did not throw.
            return true;
        } catch(Exception e) {
            net.lormelix.util.Log.e("HApps", "openSettingsForPackage", e);
        }

        try {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            return true;
        } catch(Exception e) {
            net.lormelix.util.Log.e("HApps", "openSettingsForPackage", e);
        }

        return false;
    }

    /**
     * Opens Google Play Store for provided packageName.
     * @param activity activity
     * @param packageName packageName
     * @return true if opened, false if there was no installed logic to handle the request
     */
    public static boolean openStoreListing(Context activity, String packageName) {
        net.lormelix.util.Log.v("HApps", "openStoreForPackage: " + packageName);

        if(TextUtils.isEmpty(packageName))
            return false;

        try {
            // The market: scheme is tried first. If no app handles it, the https store page below
            // is used, which a browser can open.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            return true;
        } catch(Exception e) {
            net.lormelix.util.Log.e("HApps", "openStoreForPackage, open market", e);
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            return true;
        } catch(Exception e) {
            net.lormelix.util.Log.e("HApps", "openStoreForPackage, open view", e);
        }

        return false;
    }

    /**
     * Get usable space in bytes on internal memory.
     * @return usable space in bytes
     */
    public static long getInternalFreeSpace() {
        try {
            String fileName = AppBase.instance.getFilesDir().getAbsoluteFile().toString();
            File path = new File(fileName);
            // Space on the volume that holds the files dir. Any exception gives 0.
            return path.getUsableSpace();
        } catch(Exception e) {
            net.lormelix.util.Log.e("HFileSystem", "getInternalUsableSpace", e);
            return 0;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteDirContents(String root) {
        // Deletes everything inside root but keeps root itself. A plain file as root is left
        // alone.
        if(TextUtils.isEmpty(root))
            return;

        File fRoot = new File(root);
        if(!fRoot.exists()) {
            net.lormelix.util.Log.v("HFileSystem", "deleteDirContent NOT EXIST: " + root);
            return;
        }

        net.lormelix.util.Log.v("HFileSystem", "deleteDirContent: " + root);

        if(fRoot.isDirectory()) {
            File[] inside = fRoot.listFiles();
            // listFiles returns null on an I/O error, in which case nothing is deleted.
            if(inside != null)
                for(File f : inside)
                    deleteRecursive(f.getAbsolutePath());
        }
    }

    /**
     * Deletes a file or a directory and its content.
     * @param path path
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteRecursive(String path) {
        if(TextUtils.isEmpty(path))
            return;

        File fRoot = new File(path);
        if(!fRoot.exists()) {
            net.lormelix.util.Log.v("HFileSystem", "deleteRecursive NOT EXIST: " + path);
            return;
        }

        net.lormelix.util.Log.v("HFileSystem", "deleteRecursive: " + path);

        // Children are deleted first because File.delete fails on a non-empty directory.
        if(fRoot.isDirectory()) {
            File[] inside = fRoot.listFiles();
            if(inside != null)
                for(File f : inside)
                    deleteRecursive(f.getAbsolutePath());
        }

        // The result is ignored, so an entry that cannot be deleted is left in place without
        // notice.
        fRoot.delete();
    }

    /**
     * Returns the first non-loopback IPv4 address that current device uses.
     * @param skipPrivateRange true to skip addresses starting with "192" or "10."
     * @return IP address or null if none found
     */
    public static String getLocalIpAddress(boolean skipPrivateRange) {
        try {
            // The first match in interface enumeration order wins. Any exception leads to null.
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface inftf: interfaces) {
                ArrayList<InetAddress> addrs = Collections.list(inftf.getInetAddresses());
                for(InetAddress addr : addrs) {
                    if(!addr.isLoopbackAddress()) {
                        String adr = addr.getHostAddress();

                        if(TextUtils.isEmpty(adr))
                            continue;
                        // An address with no colon is treated as IPv4. IPv6 addresses are always
                        // skipped.
                        boolean isIPv4 = adr.indexOf(':') < 0;

                        if(isIPv4) {
                            // The length guard keeps substring(0, 3) in range. Addresses of 4
                            // characters or fewer skip the prefix test.
                            if(skipPrivateRange && adr.length() > 4) {
                                String firstPart = adr.trim().substring(0, 3);
                                //skip addresses in private range
                                if(!"192".equals(firstPart) && !"10.".equals(firstPart))
                                    return adr;
                            } else {
                                return adr;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            net.lormelix.util.Log.e("HDevice", "getIpInternal", ex);
        }

        return null;
    }

    /**
     * Get the length of the document defined by the provided content Uri.
     * @param uri the Uri to calculate content size
     * @return size in bytes, 0 for undetectable
     */
    public static long getDocumentLength(Uri uri) {
        final ContentResolver resolver = AppBase.instance.getContentResolver();
        Cursor cursor = null;
        long result = 0;
        try {
            // Only the SIZE column is read. A null cursor or a failed query is caught below and
            // leaves 0.
            cursor = resolver.query(uri, new String[] { OpenableColumns.SIZE }, null, null, null);
            // A provider may report the size as null, for example for streamed content. That case
            // also stays 0.
            if(cursor.moveToFirst() && !cursor.isNull(0)) {
                result = cursor.getLong(0);
            }
        } catch(Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            // RuntimeExceptions from closing are rethrown, while checked ones are ignored.
            if(cursor != null) {
                try {
                    cursor.close();
                } catch(RuntimeException rethrown) {
                    throw rethrown;
                } catch(Exception ignored) {
                }
            }
        }

        net.lormelix.util.Log.v("HFileSystem", "documentLength, " + uri + ": " + SystemUtils.formatFileSize(result));
        return result;
    }

    /**
     * Returns last time in millis on which the app was updated, 0 on error.
     * @return last update time in milliseconds
     */
    public static long getAppUpdateTime() {
        String packageName = AppBase.instance.getPackageName();
        try {
            PackageInfo pinfo = SystemUtils.packageManager().getPackageInfo(packageName, 0);
            // Milliseconds since the epoch. An app that was never updated reports its first
            // install time.
            return pinfo.lastUpdateTime;
        } catch(Exception e) {
            net.lormelix.util.Log.e("HApps", "getAppTimeUpdate", e);
            return 0;
        }
    }

    /**
     * One "key: value" line per entry, keys in sorted order, for the debug info.
     */
    public static String toDebugString(java.util.Map<?, ?> map) {
        if(map == null)
            return "null";
        java.util.TreeMap<String, Object> sorted = new java.util.TreeMap<>();
        for(java.util.Map.Entry<?, ?> entry : map.entrySet())
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        StringBuilder sb = new StringBuilder();
        for(java.util.Map.Entry<String, Object> entry : sorted.entrySet())
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        return sb.toString().trim();
    }
}
