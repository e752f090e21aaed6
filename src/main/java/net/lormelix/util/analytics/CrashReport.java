/*
 * Routes the crash-report collection switch and custom keys either to Firebase Crashlytics or,
 * when no Firebase app can be had, to AnalyticsRecorder. Each public method resolves its target
 * anew through crashlytics(), so a call made before AppBase has a context goes to
 * AnalyticsRecorder while later calls may reach Crashlytics.
 */
package net.lormelix.util.analytics;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lormelix.standin.AnalyticsRecorder;
import net.lormelix.util.AppBase;

import unnamed.AnalyticsSetup;

/**
 * Crash report switch and keys: they go to Firebase Crashlytics when Firebase can start (the app's
 * project config is present), otherwise to the {@link AnalyticsRecorder} stand-in.
 */
public final class CrashReport {
    private CrashReport() {
    }

    /**
     * Null when AppBase has no context yet or AnalyticsSetup.init gives no FirebaseApp. The
     * context check comes first, so init is not reached, and its single attempt is not spent,
     * without a context. After that attempt, init returns its stored result, so repeated calls
     * stay cheap.
     */
    private static FirebaseCrashlytics crashlytics() {
        Context context = AppBase.getAppContext();
        return context != null && AnalyticsSetup.init(context) != null ? FirebaseCrashlytics.getInstance() : null;
    }

    public static void setCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics crashlytics = crashlytics();
        if (crashlytics != null)
            crashlytics.setCrashlyticsCollectionEnabled(enabled);
        else
            AnalyticsRecorder.setCrashCollectionEnabled(enabled);
    }

    /**
     * The three overloads differ only in value type, and each picks the matching Crashlytics or
     * AnalyticsRecorder overload.
     */
    public static void setCustomKey(String key, int value) {
        FirebaseCrashlytics crashlytics = crashlytics();
        if (crashlytics != null)
            crashlytics.setCustomKey(key, value);
        else
            AnalyticsRecorder.setCrashKey(key, value);
    }

    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics crashlytics = crashlytics();
        if (crashlytics != null)
            crashlytics.setCustomKey(key, value);
        else
            AnalyticsRecorder.setCrashKey(key, value);
    }

    public static void setCustomKey(String key, boolean value) {
        FirebaseCrashlytics crashlytics = crashlytics();
        if (crashlytics != null)
            crashlytics.setCustomKey(key, value);
        else
            AnalyticsRecorder.setCrashKey(key, value);
    }
}
