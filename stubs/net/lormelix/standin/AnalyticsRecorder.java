/*
 * STAND-IN (stubs/): takes the place of the Firebase Analytics and Crashlytics backends while Firebase can't start
 * in this build. Firebase starts only with the app's Firebase project config (the google-services
 * values such as google_app_id), which is not part of the source; FirebaseApp.initializeApp then
 * gives null. Events, user properties, consent and crash report keys the app sends are recorded
 * here in memory, in order, and go nowhere else.
 */
package net.lormelix.standin;

import android.os.Bundle;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsRecorder {
    /** Logged events: name and parameters. */
    public static final List<Pair<String, Bundle>> events = new ArrayList<>();
    /** User properties by name. */
    public static final Map<String, String> userProperties = new LinkedHashMap<>();
    /** Consent by type name ("ad_storage", "analytics_storage", ...): "granted" or "denied". */
    public static final Map<String, String> consent = new LinkedHashMap<>();
    /** Crash report keys by name, and whether crash reports would be collected. */
    public static final Map<String, Object> crashKeys = new LinkedHashMap<>();
    public static boolean crashCollectionEnabled;

    private AnalyticsRecorder() {
    }

    public static synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public static synchronized void setUserProperty(String name, String value) {
        if (value == null)
            userProperties.remove(name);
        else
            userProperties.put(name, value);
    }

    public static synchronized void setConsent(Bundle settings) {
        for (String key : settings.keySet())
            consent.put(key, settings.getString(key));
    }

    public static synchronized void setCrashKey(String key, Object value) {
        crashKeys.put(key, value);
    }

    public static synchronized void setCrashCollectionEnabled(boolean enabled) {
        crashCollectionEnabled = enabled;
    }

    /** The names of the events logged so far. */
    public static synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : events)
            names.add(event.first);
        return names;
    }

    public static synchronized void clear() {
        events.clear();
        userProperties.clear();
        consent.clear();
        crashKeys.clear();
        crashCollectionEnabled = false;
    }
}
