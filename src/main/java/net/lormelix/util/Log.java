/*
 * Log gathers app-wide diagnostics. Each logging call (d, v, w, e) tags the text with the current
 * thread name and prints it to Logcat when AppBase.verbose is set. It also appends a timestamped
 * line to a shared buffer capped at 300 lines, and forwards the text to Crashlytics once
 * setAnalytics has stored a non-null handle. The buffer is guarded by synchronizing on itself;
 * getLogText copies it and colours the lines written at ERROR level. getDebugInfo builds a
 * multi-section text report of app, device, storage, network, battery, memory, cache, database and
 * executor state, ending with the last error and the settings.
 */
package net.lormelix.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.lormelix.db.DBManager;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.cache.BitmapCache;
import net.lormelix.util.fcm.FCM;

/**
 * Utility for app-wide diagnostics.
 */
public abstract class Log {
    public static int errorCount;
    public static long versionCode;
    public static String lastError;//info about the last error, shown at the end of getDebugInfo()
    /**
     * Only the nullness of this handle is checked in this class: non-null turns on Crashlytics
     * forwarding in logToCrashServiceIfNeeded and exceptionLogAndSendToCrashService.
     */
    public static com.google.android.gms.measurement.internal.CrashReportingHandle analytics;
    /**
     * A capacity of 301 leaves room for one line above the 300-line cap before appendToBuffer
     * trims. All reads and writes synchronize on the deque itself, because ArrayDeque is not
     * thread-safe.
     */
    public static final ArrayDeque<String> logBuffer = new ArrayDeque<>(301);
    /** Taps on APro's "our team" text counted towards the debug log dialog, and the last one's time. */
    public static int debugTapCount;
    public static long lastDebugTapTime;
    /** The debug log dialog while it is shown. */
    public static androidx.appcompat.app.AlertDialog currentDialog;

	/**
     * Appends a log line to the circular debug buffer.
     *
     * @param tag tag
     * @param message message
     * @param level level label or null
     */
    public static void appendToBuffer(String tag, String message, String level){
        // Any failure while formatting or adding, such as in time formatting, is swallowed, so a
        // logging call never throws into its caller.
        try {
            // A message longer than 1000 characters is cut to its first 1000 plus a length note.
            // For example, a 2500-character message becomes 1000 characters followed by "... (len:
            // 2500)". A null message is stored as the text "null".
            String m = message == null ? "null" : (message.length() > 1000 ? message.substring(0, 1000) + "... (len: " + message.length() + ")" : message);
            // The level is inserted only when non-null, so error lines read "time | tag | ERROR |
            // THR: ...". getLogText searches for that " | ERROR | " marker.
            String logLine = TimeFormat.getCurrentTimeString() + " | " + tag + (level != null? " | " + level : "") + " | THR: " + Thread.currentThread().getName() + " | " + m;
            synchronized (logBuffer){
                logBuffer.add(logLine);
                // Drops the oldest lines from the head until 300 remain; since each add puts in
                // one line, normally at most one is removed.
                while(logBuffer.size() > 300)
                    logBuffer.poll();
            }
        }catch(Throwable ignore){}
    }

	/**
     * Styles a dialog window and its message view to match window padding.
     *
     * @param dialog target dialog
     * @param context context for DP conversion
     */
    public static void styleDialog(androidx.appcompat.app.AlertDialog dialog, Context context) {
        Window window = dialog.getWindow();
        if(window != null){
            // A 1 dp inset is applied on the left and right only; the top and bottom insets stay
            // 0.
            int padEdgelessPx = SystemUtils.dpToPx(context, 1);
            Drawable currentBg = window.getDecorView().getBackground();
            // An existing InsetDrawable is unwrapped and its inner drawable is rewrapped, so the
            // old insets are replaced rather than stacked inside a second inset.
            if (currentBg instanceof InsetDrawable) {
                Drawable originalDrawable = ((InsetDrawable) currentBg).getDrawable();
                if (originalDrawable != null) {
                    InsetDrawable newInset = new InsetDrawable(originalDrawable, padEdgelessPx, 0, padEdgelessPx, 0);
                    window.setBackgroundDrawable(newInset);
                }
            } else if (currentBg != null) {
                // Any other non-null background is wrapped as it is; a null background is left
                // unchanged.
                InsetDrawable newInset = new InsetDrawable(currentBg, padEdgelessPx, 0, padEdgelessPx, 0);
                window.setBackgroundDrawable(newInset);
            }

            // The width is set to fill the screen, so only the 1 dp inset separates the dialog
            // from the edges; the height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // When no message view is found, the padding step is skipped entirely.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            int paddingHPx = SystemUtils.dpToPx(context, 4);
            int paddingVPx = SystemUtils.dpToPx(context, 2);
            message.setPadding(paddingHPx, paddingVPx, paddingHPx, paddingVPx);
            // The direct parent gets the same 4 dp by 2 dp padding, so the spacing is set both
            // around the text and inside its container.
            ViewParent parent = message.getParent();
            if (parent instanceof View)
                ((View) parent).setPadding(paddingHPx, paddingVPx, paddingHPx, paddingVPx);
        }
    }

	/**
     * Writes a debug line to Logcat and the runtime log buffer.
	 *
	 * @param tag tag
	 * @param text text message
	 */
    public static void d(String tag, String text){
        if(AppBase.verbose) {
            // When cacheVersion is 3, debug lines are written at INFO priority instead of DEBUG; v
            // follows the same rule.
            if(AppBase.cacheVersion == 3)
                android.util.Log.i(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
            else
                android.util.Log.d(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
        }
        // The buffer write and Crashlytics forwarding happen regardless of the verbose flag; only
        // Logcat output depends on it.
        appendToBuffer(tag, text, null);
        logToCrashServiceIfNeeded(tag, text);
    }

	/**
     * Prints all values/keys in a Bundle to debug log and capture buffer.
     *
     * @param b Bundle
     * @param source logging source/domain
	 */
    public static void dumpBundle(String source, Bundle b){
        // Unlike d, nothing reaches the buffer or Crashlytics when verbose is off.
        if(!AppBase.verbose)
            return;
        if(b == null){
            android.util.Log.d(source, "| dumpBundle: null");
            appendToBuffer(source, "dumpBundle: null", null);
            logToCrashServiceIfNeeded(source, "dumpBundle: null");
            return;
        }
        // Writes one line per key to Logcat, the buffer and Crashlytics; an empty bundle produces
        // no output at all.
        b.keySet().forEach(key -> {
            Object value = b.get(key);
            // A null value prints "NULL"; any other value shows its text and simple class name.
            // For example, key "count" holding Integer 5 gives "key: count - value: 5  (class:
            // Integer)".
            String valueStr = (value == null? "NULL" : " - value: " + value + "  (class: " + value.getClass().getSimpleName() + ")");
            android.util.Log.d(source, "| dumpBundle: key: " + key + valueStr);
            appendToBuffer(source, "dumpBundle: key: " + key + valueStr, null);
            logToCrashServiceIfNeeded(source, "dumpBundle: key: " + key + valueStr);
        });
    }

	/**
     * Prints all extras in an Intent to debug log and capture buffer.
     *
     * @param i intent
	 */
    public static void dumpIntent2(Intent i){
        // The whole dump, including the extras, is skipped when verbose is off.
        if(!AppBase.verbose)
            return;
        if(i == null){
            android.util.Log.d("HPermissions", "| dumpIntent(null)");
            appendToBuffer("HPermissions", "dumpIntent(null)", null);
            logToCrashServiceIfNeeded("HPermissions", "dumpIntent(null)");
            return;
        }
        // Logs the intent's text form and its data URI. The extras then go through dumpBundle
        // under the same tag, so a null extras bundle still yields a "dumpBundle: null" line.
        String msg = "dumpIntent: " + i + ", data: " + i.getData();
        android.util.Log.d("HPermissions", "| " + msg);
        appendToBuffer("HPermissions", msg, null);
        logToCrashServiceIfNeeded("HPermissions", msg);
        dumpBundle("HPermissions", i.getExtras());
    }

	/**
     * Writes an error message to Logcat and error buffer.
	 *
	 * @param tag tag
	 * @param text text message
	 */
    public static void e(String tag, String text){
        // lastError is overwritten on every call, even with verbose off, so getDebugInfo reports
        // only the most recent error.
        lastError = tag + " | THR: " + Thread.currentThread().getName() + "\n" + text;
        if (AppBase.verbose) {
            android.util.Log.e(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
        }
        // The "ERROR" level is what marks this line for red highlighting in getLogText.
        appendToBuffer(tag, text, "ERROR");
        logToCrashServiceIfNeeded(tag, text);
    }

	/**
     * Writes an exception message with optional throwable details to error log.
	 *
	 * @param tag tag
	 * @param message message
	 * @param e throwable
	 */
    public static void e(String tag, String message, Throwable e){
        // Appends the simple class name and, when non-empty, the throwable's message. For example,
        // "load failed" with an IOException("timeout") becomes "load failed, e: IOException -
        // timeout". A null throwable leaves the message unchanged.
        if(e != null){
            message += ", e: " + e.getClass().getSimpleName();
            String m = e.getMessage();
            if(!TextUtils.isEmpty(m))
                message += " - " + m;
        }
        e(tag, message);
    }

	/**
     * Logs exception and reports it to Crashlytics when analytics is set.
     *
     * @param tag tag
     * @param message message
     * @param e throwable
	 */
    public static void exceptionLogAndSendToCrashService(String tag, String message, Throwable e){
        // The error is logged first, so the throwable's summary lands in the buffer and the
        // Crashlytics log before the exception record is sent.
        e(tag, message, e);
        if(analytics != null){
            // Any error raised by Crashlytics while recording is swallowed.
            try{
                FirebaseCrashlytics.getInstance().recordException(e);
            }catch(Throwable ignore){}
        }
    }

	/**
     * Builds a debug snapshot with app, device, storage, network and runtime diagnostics.
	 *
     * @return debug info text
	 */
    public static String getDebugInfo(){
        // Dereferences AppBase.instance at once, so it must be set before this is called. The
        // report is built by repeated concatenation in a fixed section order.
        String debugInfo =
                "Package: " + AppBase.instance.getPackageName() + "\n" +
                "Version: " + AppBase.versionName + " (" + AppBase.schemaVersion + ") (" + AppBase.environment + ")" + "\n";

        PackageManager pm = AppBase.instance.getPackageManager();
        // If this lookup fails, the installer, APK size and targetSdk lines are left out, but the
        // report continues.
        try{
            ApplicationInfo appInfo = pm.getApplicationInfo(AppBase.instance.getPackageName(), 0);
            // A null installer prints as "null" and counts as "NOT Play Store".
            String installerPackage = pm.getInstallerPackageName(appInfo.packageName);
            // The APK size is the length of the file at publicSourceDir.
            debugInfo +=
                    "Installer: " + installerPackage + " (" + ("com.android.vending".equals(installerPackage) ? "Play Store" : "NOT Play Store") + ")" + "\n" +
                    "APK size: " + SystemUtils.formatFileSize(new File(appInfo.publicSourceDir).length()) + "\n" +
                    "targetSdk: " + appInfo.targetSdkVersion + "\n";
        } catch (Exception e) {
            e("Log", "getBaseInfoString, e: " + e.getMessage());
        }
        debugInfo +=
                "Installed: " + TimeFormat.formatDateTime(AppBase.getAppInstallTime()) + "\n" +
                "Updated: " + TimeFormat.formatDateTime(SystemUtils.getAppUpdateTime()) + "\n" +
                "Started: " + TimeFormat.formatDateTime(AppBase.startTime) + "\n" +
                "Boot: " + TimeFormat.formatDateTime(SystemUtils.getBootTimeMillis()) + "\n";
        // A stored timestamp of zero is treated as absent and its line is omitted. The same
        // variable is reused for all three keys.
        long trimTime = SystemUtils.getLong2("app_trim_time");
        if(trimTime != 0)
            debugInfo += "Trim: " + TimeFormat.formatDateTime(trimTime) + "\n";
        trimTime = SystemUtils.getLong2("app_thermal_hot_time");
        if(trimTime != 0)
            debugInfo += "Thermal HOT: " + TimeFormat.formatDateTime(trimTime) + "\n";
        trimTime = SystemUtils.getLong2("app_thermal_ok_time");
        if(trimTime != 0)
            debugInfo += "Thermal OK: " + TimeFormat.formatDateTime(trimTime) + "\n";
        // The IIT and CMT lines appear only when their values are non-empty.
        String iit = SystemUtils.getString2("iit", null);
        if(!TextUtils.isEmpty(iit))
            debugInfo += "IIT: " + iit + "\n";
        String cmt = FCM.getCloudMsgToken(null);
        if(!TextUtils.isEmpty(cmt))
            debugInfo += "CMT: " + cmt + "\n";

        // This block ends with "Storage: ", so the size computed below continues on the same line.
        debugInfo +=
                "-------------------------------------------" + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ") (" + Build.ID + ")" + "\n" +
                "Lang: " + SystemUtils.getCurrentLocale().getISO3Language() + " (country: " + Locale.getDefault().getCountry() + ")" + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Model: " + Build.BRAND + ", " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")" + "\n" +
                "CPU: " + Runtime.getRuntime().availableProcessors() + ",  " +
                "Screen: " + SystemUtils.getScreenDimension(2) + " x " + SystemUtils.getScreenDimension(3) + " x " + AppBase.instance.getResources().getDisplayMetrics().density + "\n" +
                "Storage: ";

        // internal storage total space
        long totalSpace;
        try {
            // Reads the total space of the partition holding the app's files directory; on failure
            // it is reported as 0.
            totalSpace = new File(AppBase.instance.getFilesDir().getAbsoluteFile().toString()).getTotalSpace();
        } catch (Exception e) {
            e("HFileSystem", "getInternalTotalSpace", e);
            totalSpace = 0L;
        }
        debugInfo += SystemUtils.formatFileSize(totalSpace) + "  (usable: " + SystemUtils.formatFileSize(SystemUtils.getInternalFreeSpace()) + ")" + "\n";

        String ip = SystemUtils.getIpAddress(true);//IPv4
        if(ip == null) ip = SystemUtils.getIpAddress(false);//if fails, try IPv6

        // connection method: transport type first, then network info, then mobile data network type
        String connection;
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager) AppBase.instance.getSystemService("connectivity");
        } catch (Exception e) {
            e("HDevice", "getConnectionMethod, ConnectivityManager", e);
            cm = null;
        }
        if (cm != null) {
            connection = "UNKNOWN";
            try {
                // Transports are tested in a fixed order and the first match wins. A network
                // reporting both transport 0 and transport 4 is labelled CELLULAR, not VPN. Null
                // capabilities leave UNKNOWN.
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps != null) {
                    if (caps.hasTransport(0))
                        connection = "CELLULAR";
                    else if (caps.hasTransport(1))
                        connection = "WIFI";
                    else if (caps.hasTransport(3))
                        connection = "ETHERNET";
                    else if (caps.hasTransport(4))
                        connection = "VPN";
                    else if (caps.hasTransport(5))
                        connection = "WIFI_AWARE";
                    else if (caps.hasTransport(8))
                        connection = "USB";
                    else if (caps.hasTransport(2))
                        connection = "BLUETOOTH";
                    else if (caps.hasTransport(6))
                        connection = "LOWPAN";
                    else if (caps.hasTransport(9))
                        connection = "THREAD";
                    else if (caps.hasTransport(10))
                        connection = "SATELLITE";
                }
            } catch (Exception e) {
                e("HDevice", "getConnectionMethod, getNetworkCapabilities", e);
                connection = "UNKNOWN";
            }
            // Falls back to the NetworkInfo type name only when the transport checks gave nothing.
            // A disconnected network, or one with an empty type name, keeps UNKNOWN.
            if ("UNKNOWN".equals(connection)) {
                try {
                    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
                            && !TextUtils.isEmpty(activeNetworkInfo.getTypeName()))
                        connection = activeNetworkInfo.getTypeName().toUpperCase();
                } catch (Exception e) {
                    e("HDevice", "getConnectionMethod, getActiveNetworkInfo", e);
                }
            }
        } else {
            connection = "UNKNOWN";
        }
        // Requires phone-state permission; READ_BASIC_PHONE_STATE counts only from SDK 33 on. With
        // it, a CELLULAR, MOBILE or still-unknown connection is refined to the radio type from
        // getDataNetworkType. A code not listed below keeps the earlier label.
        if ((ContextCompat.checkSelfPermission(AppBase.instance, "android.permission.READ_PHONE_STATE") == 0
                || Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(AppBase.instance, "android.permission.READ_BASIC_PHONE_STATE") == 0)
                && ("CELLULAR".equals(connection) || "MOBILE".equals(connection) || "UNKNOWN".equals(connection))) {
            try {
                TelephonyManager tm = (TelephonyManager) AppBase.instance.getSystemService("phone");
                if (tm != null) {
                    switch (tm.getDataNetworkType()) {
                        case 1: connection = "GPRS"; break;
                        case 2: connection = "EDGE"; break;
                        case 3: connection = "UMTS"; break;
                        case 4: connection = "CDMA"; break;
                        case 5: connection = "EVDO_0"; break;
                        case 6: connection = "EVDO_A"; break;
                        case 7: connection = "1xRTT"; break;
                        case 8: connection = "HSDPA"; break;
                        case 9: connection = "HSUPA"; break;
                        case 10: connection = "HSPA"; break;
                        case 11: connection = "IDEN"; break;
                        case 12: connection = "EVDO_B"; break;
                        case 13: connection = "LTE"; break;
                        case 14: connection = "EHRPD"; break;
                        case 15: connection = "HSPAP"; break;
                        case 16: connection = "GSM"; break;
                        case 17: connection = "SCDMA"; break;
                        case 18: connection = "IWLAN"; break;
                        case 19: connection = "LTE_CA"; break;
                        case 20: connection = "NR"; break;
                        default: break;
                    }
                }
            } catch (Exception e) {
                e("HDevice", "getConnectionMethod, NetworkType", e);
            }
        }
        // Every label is upper-cased on output, so "1xRTT" prints as "1XRTT". The address part is
        // omitted when no IP was found.
        debugInfo += "Connection: " + (!TextUtils.isEmpty(connection) ? connection.toUpperCase() : "UNKNOWN") +
                (TextUtils.isEmpty(ip)? "" : ",  IPv4: " + ip) + "\n";

        // battery level, falling back to the sticky battery broadcast
        int battery;
        try {
            BatteryManager bm = (BatteryManager) AppBase.instance.getSystemService("batterymanager");
            // The BatteryManager value is accepted only in the range 1 to 100. A missing manager,
            // 0, a negative value or anything above 100 falls back to the battery broadcast.
            if (bm == null || (battery = bm.getIntProperty(4)) <= 0 || battery > 100) {
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                // Registering a null receiver only returns the current sticky broadcast, without
                // subscribing to later ones.
                Intent batteryIntent = AppBase.instance.registerReceiver(null, filter);
                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra("level", -1);
                    int scale = batteryIntent.getIntExtra("scale", -1);
                    // The percentage is level divided by scale times 100, truncated. For example,
                    // level 37 and scale 50 give 74. A missing extra gives 0.
                    if (level != -1 && scale != -1)
                        battery = (int) ((float) level / scale * 100.0F);
                    else
                        battery = 0;
                } else {
                    battery = 0;
                }
            }
        } catch (Throwable e) {
            e("HDevice", "getBatteryPercentage", e);
            battery = 0;
        }

        debugInfo += "Battery: " + battery + "%" + "\n" +
                "-------------------------------------------" + "\n" +
                "RAM: " + SystemUtils.formatFileSize(SystemUtils.getMemoryInfo(0)) + "  (free: " + SystemUtils.formatFileSize(SystemUtils.getMemoryInfo(1)) + ")" + "\n" +
                "Process used: " + SystemUtils.formatFileSize(SystemUtils.getMemoryInfo(4)) + "\n" +
                "Runtime used: " + SystemUtils.formatFileSize(SystemUtils.getMemoryInfo(2)) + ",  available: " + SystemUtils.formatFileSize(SystemUtils.getMemoryInfo(3)) + "\n" +
                "-------------------------------------------" + "\n";

        String bitmapCaches = null;
        ArrayList<?> caches = BitmapCache.instances;
        // The cache list stays locked while it is iterated. Each counter is read under its cache's
        // own lock, with one acquisition per field, so the values shown for one cache can come
        // from slightly different moments.
        synchronized (caches) {
            if (!caches.isEmpty()) {
                StringBuilder sb = new StringBuilder("BITMAP CACHE:\n");
                long totalSize = 0L;
                long totalMaxSize = 0L;
                for (Object item : caches) {
                    BitmapCache cache = (BitmapCache) item;
                    int size;
                    synchronized (cache.lock) {
                        size = cache.size;
                    }
                    int maxSize;
                    synchronized (cache.lock) {
                        maxSize = cache.maxSize;
                    }
                    totalSize += size;
                    totalMaxSize += maxSize;
                    int hits;
                    synchronized (cache.lock) {
                        hits = cache.hitCount;
                    }
                    int misses;
                    synchronized (cache.lock) {
                        misses = cache.missCount;
                    }
                    int requests = hits + misses;
                    // Gives an integer hit rate in percent, truncated. For example, 7 hits and 3
                    // misses give 70. With no requests it gives 0 instead of dividing by zero.
                    int hitRate = requests != 0 ? hits * 100 / requests : 0;
                    // sizes are kept in KB
                    sb.append("- ").append(cache.name).append(":   ")
                            .append(SystemUtils.formatFileSize((long) size << 10))
                            .append(" / ")
                            .append(SystemUtils.formatFileSize((long) maxSize << 10))
                            .append(" / hitRate: ").append(hitRate).append("%")
                            .append("\n\t[hits=").append(hits)
                            .append(", misses=").append(misses)
                            .append(", puts=").append(cache.putCount())
                            .append(", evictions=").append(cache.evictionCount())
                            .append("]\n");
                }
                // Shifting left by 10 multiplies KB by 1024 to get bytes, so 2048 KB becomes
                // 2097152 bytes before formatting.
                bitmapCaches = sb.append("TOTAL: ").append(SystemUtils.formatFileSize(totalSize << 10)).append(" / ").append(SystemUtils.formatFileSize(totalMaxSize << 10)).toString();
            }
        }
        // The section is omitted when no cache is registered.
        if(bitmapCaches != null)
            debugInfo +=bitmapCaches + "\n" +
                "-------------------------------------------" + "\n";

        // databases: regular ones and files in no_backup
        ArrayList<androidx.core.util.Pair<String, Long>> databases = new ArrayList<>();
        ArrayList<String> databaseNames = new ArrayList<>();
        Context context = AppBase.instance;
        if (context != null) {
            // Names come first from the databases known to the context, then from each plain file
            // in no_backup prefixed with "no_backup/". Both kinds of name are then passed to
            // DBManager.resolveDatabaseFile.
            String[] names = context.databaseList();
            if (names != null) {
                for (String name : names)
                    databaseNames.add(name);
            }
            try {
                File noBackupFilesDir = context.getNoBackupFilesDir();
                if (noBackupFilesDir != null && noBackupFilesDir.exists()) {
                    File[] files = noBackupFilesDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Subdirectories of no_backup are skipped.
                            if (file.isFile())
                                databaseNames.add("no_backup/" + file.getName());
                        }
                    }
                }
            } catch (Throwable e) {
                e("DBManager", "getAllDatabases, no_backup error", e);
            }
        }
        for (String name : databaseNames) {
            File file = DBManager.resolveDatabaseFile(name);
            // A file that is unresolved or missing counts as 0 bytes but is still listed.
            Long fileSize = file != null && file.exists() ? file.length() : 0L;
            databases.add(new androidx.core.util.Pair<>(name, fileSize));
        }
        // The header shows the summed size, followed by one line per database.
        if (!databases.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            long totalDbSize = 0L;
            for (androidx.core.util.Pair<String, Long> db : databases) {
                sb.append(db.first);
                sb.append(": ");
                sb.append(SystemUtils.formatFileSize(db.second));
                sb.append("\n");
                totalDbSize += db.second;
            }
            debugInfo += "DB: " + SystemUtils.formatFileSize(totalDbSize) + "\n" + sb +
                "-------------------------------------------" + "\n";
        }

        // Takes a snapshot of the shared TaskRunner executor's counters; these are approximate,
        // because the pool keeps running while they are read.
        ThreadPoolExecutor tpe = TaskRunner.instance.executor;
        int queued = tpe.getQueue().size();
        int active = tpe.getActiveCount();
        int threadCount = tpe.getPoolSize();
        long completedTaskCount = tpe.getCompletedTaskCount();
        debugInfo += "TASK RUNNER executor:\n" + "queue: " + queued + " (max is 5000), active threads: " + active + " (max is " + TaskRunner.maxPoolSize + "), threads in pool: " + threadCount + " (max was " + tpe.getLargestPoolSize() + "), completed tasks: " + completedTaskCount + "\n";

        String extraInfo = null;
        if(extraInfo != null)
            debugInfo += "-------------------------------------------" + "\n" + extraInfo;

        // Only the most recent error, as stored by e, is shown.
        if(lastError != null)
            debugInfo += "-------------------------------------------" + "\n" + "LAST ERROR: " + "\n" + lastError + "\n";

        try {//printing settings may fail
            debugInfo += "-------------------------------------------" + "\n" + "PREFS: " + "\n" + SystemUtils.toDebugString(SystemUtils.getFilteredSettings()) + "\n";
        }catch (Exception ignore){}

        return debugInfo;
    }

	/**
     * Converts the circular log buffer to a formatted text with error highlighting.
	 *
     * @return formatted log text
	 */
    public static SpannableStringBuilder getLogText() {
        ArrayList<String> snapshot;
        // The buffer is copied under its lock and styled outside it, so logging threads are
        // blocked only for the copy.
        synchronized (logBuffer) {
            // An empty buffer gives the single line "Log is empty." with no trailing newline.
            if (logBuffer.isEmpty()) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("Log is empty.");
                return sb;
            }
            snapshot = new ArrayList<>(logBuffer);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (String line : snapshot) {
            // A line logged at ERROR level gets white text on a dark red background across the
            // whole line; the newline is appended outside the span.
            if (line.contains(" | ERROR | ")) {
                SpannableString spannableLine = new SpannableString(line);
                spannableLine.setSpan(new ForegroundColorSpan(Color.WHITE), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableLine.setSpan(new BackgroundColorSpan(0xffa02c2c), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spannableLine);
            } else {
                sb.append(line);
            }
            sb.append("\n");
        }
        return sb;
    }

	/**
     * Sends log line with thread/tag context to Crashlytics when analytics is set.
	 *
	 * @param tag tag
	 * @param s text message
	 */
    public static void logToCrashServiceIfNeeded(String tag, String s){
        // Skipped until setAnalytics stores a non-null handle. Crashlytics failures are swallowed,
        // so logging carries on.
        if(analytics != null){
            try {
                // Unlike the buffer format, the thread comes before the tag, and no timestamp or
                // truncation is applied.
                String text = "THR: " + Thread.currentThread().getName() + " | " + tag + " | " + s;
                FirebaseCrashlytics.getInstance().log(text);
            }catch(Throwable ignore){}
        }
    }

	/**
     * Initializes analytics bridge for crashlytics logging.
	 *
	 * @param fA analytics instance
	 */
    public static void setAnalytics(com.google.android.gms.measurement.internal.CrashReportingHandle fA){
        // Passing null turns Crashlytics forwarding back off.
        net.lormelix.util.Log.analytics = fA;
    }

	/**
     * Writes a verbose message to Logcat and debug buffer.
	 *
	 * @param tag tag
	 * @param text text message
	 */
    public static void v(String tag, String text){
        if(AppBase.verbose) {
            // When cacheVersion is 3, verbose lines are written at INFO priority instead of
            // VERBOSE.
            if(AppBase.cacheVersion == 3)
                android.util.Log.i(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
            else
                android.util.Log.v(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
        }
        appendToBuffer(tag, text, null);
        logToCrashServiceIfNeeded(tag, text);
    }

	/**
     * Writes a warning message to Logcat and debug buffer.
	 *
	 * @param tag tag
	 * @param text text message
	 */
    public static void w(String tag, String text){
        // Warnings carry no level label, so getLogText does not highlight them.
        if(AppBase.verbose)
            android.util.Log.w(tag, "| THR: " + Thread.currentThread().getName() + " | " + text);
        appendToBuffer(tag, text, null);
        logToCrashServiceIfNeeded(tag, text);
    }

    /**
     * Writes a warning with the throwable's class and message appended.
     */
    public static void w(String tag, String message, Throwable e){
        // Uses the same suffix format as e. For example, "retry" with a
        // SocketTimeoutException("read timed out") becomes "retry, e: SocketTimeoutException -
        // read timed out".
        if(e != null)
            message += ", e: " + e.getClass().getSimpleName() + (TextUtils.isEmpty(e.getMessage()) ? "" : " - " + e.getMessage());
        w(tag, message);
    }
}//class
