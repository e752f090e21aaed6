package net.lormelix.util.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import androidx.core.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import net.lormelix.standin.AnalyticsRecorder;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

import unnamed.AnalyticsSetup;

/**
 * FAParent
 *
 * Parent class for Firebase Analytics
 *
 */
public abstract class FAParent {
    private static final String TAG = "FAParent";

    /**
     * Shared by every static method and set at most once; it stays null until an app context
     * exists, and while Firebase can't start (no project config): then events, properties and
     * consent reach the {@link AnalyticsRecorder} stand-in.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Init if needed
     */
    private static void checkInit() {
        // Each call retries until an app context is available. AnalyticsSetup.init runs once,
        // before the instance is first fetched.
        if(mFirebaseAnalytics == null && AppBase.getAppContext() != null) {
            if(AnalyticsSetup.init(AppBase.getAppContext()) != null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppBase.getAppContext());
        }
    }

    /**
     * Starts analytics and turns its collection on (nothing to turn on while the stand-in records).
     */
    public static void init() {
        checkInit();
        if(mFirebaseAnalytics != null)
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Event
     * @param event Event parameter from FirebaseAnalytics.Event class
     * @param intent Optional intent for an itemId as an parameter
     */
    public static void logEvent(String event, String intent) {
        checkInit();
        Bundle bundle = new Bundle();
        // A null intent logs the event with an empty bundle and no ITEM_ID.
        if(intent != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, intent);
        send(event, bundle);
    }

    /**
     * Event, custom
     * @param event Event name
     * @param name Attribute name
     * @param value Attribute value
     */
    public static void logEventCustom(String event, String name, String value) {
        checkInit();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        send(event, bundle);
    }

    /**
     * Search event, acts like logEvent() method
     */
    public static void logSearch(String text) {
        checkInit();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, text);
        send(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /**
     * Select content, acts like logEvent() method
     */
    public static void logSelectContent(String name, String id) {
        checkInit();
        // Without an app context nothing is logged and the call returns quietly.
        if(AppBase.getAppContext() == null) return;

        Bundle params = new Bundle();
        // Null arguments are left out of the bundle rather than stored as null.
        if(name != null)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        if(id != null)
            params.putString(FirebaseAnalytics.Param.ITEM_ID, id);

        send(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Share, acts like logEvent() method
     * @param intent
     *      Intent parameter
     */
    public static void logShare(String intent){
        // The intent is sent as ITEM_ID of the SHARE event.
        logEvent(FirebaseAnalytics.Event.SHARE, intent);
    }

    /**
     * Consent update
     * @param granted Grant or deny settings per ConsentType. Missing ones are left unchanged.
     */
    public static void updateConsent(Map<ConsentType, ConsentStatus> granted){
        checkInit();
        // Without an app context the consent update is dropped, not queued.
        if(AppBase.getAppContext() == null) return;
        Log.v(TAG, "updateConsent: " + granted);

        Bundle consentSettings = new Bundle();

        // Types absent from the map add no key and stay unchanged. Only GRANTED and DENIED add a
        // value. For example, {ANALYTICS_STORAGE: DENIED} yields one entry, "analytics_storage" =
        // "denied", and an empty map yields an empty bundle.
        ConsentStatus cs;
        cs = granted.get(ConsentType.AD_STORAGE);
        if(cs != null) {
            switch (cs){
                case GRANTED: consentSettings.putString("ad_storage", "granted"); break;
                case DENIED: consentSettings.putString("ad_storage", "denied"); break;
            }
        }

        cs = granted.get(ConsentType.ANALYTICS_STORAGE);
        if(cs != null) {
            switch (cs){
                case GRANTED: consentSettings.putString("analytics_storage", "granted"); break;
                case DENIED: consentSettings.putString("analytics_storage", "denied"); break;
            }
        }

        cs = granted.get(ConsentType.AD_USER_DATA);
        if(cs != null) {
            switch (cs){
                case GRANTED: consentSettings.putString("ad_user_data", "granted"); break;
                case DENIED: consentSettings.putString("ad_user_data", "denied"); break;
            }
        }

        cs = granted.get(ConsentType.AD_PERSONALIZATION);
        if(cs != null) {
            switch (cs){
                case GRANTED: consentSettings.putString("ad_personalization", "granted"); break;
                case DENIED: consentSettings.putString("ad_personalization", "denied"); break;
            }
        }

        if(mFirebaseAnalytics != null)
            mFirebaseAnalytics.setConsent(granted);
        else
            AnalyticsRecorder.setConsent(consentSettings);
    }

    /**
     * Shorthand for only ANALYTICS_STORAGE consent status change call
     * @param granted ANALYTICS_STORAGE consent status
     */
    public static void updateConsentAnalytics(boolean granted){
        // Only ANALYTICS_STORAGE is put, so the other consent types keep their current state.
        Map<ConsentType, ConsentStatus> settings = new EnumMap<>(ConsentType.class);
        ConsentStatus consent = granted ? ConsentStatus.GRANTED : ConsentStatus.DENIED;
        settings.put(ConsentType.ANALYTICS_STORAGE, consent);
        updateConsent(settings);
    }

    /**
     * Event with parameters, values are sent as text.
     * @param event Event name
     * @param params Parameter name and value pairs
     */
    public static void logEventParams(String event, Pair<String, ?>... params) {
        checkInit();
        if(AppBase.getAppContext() == null) return;
        Bundle bundle = new Bundle();
        if(params != null)
            for(Pair<String, ?> param : params)
                if(param != null && param.first != null)
                    bundle.putString(param.first, String.valueOf(param.second));
        send(event, bundle);
    }

    /**
     * User property
     * @param name Property name
     * @param value Property value, null removes it
     */
    public static void setUserProperty(String name, String value) {
        checkInit();
        if(AppBase.getAppContext() == null) return;
        if(mFirebaseAnalytics != null)
            mFirebaseAnalytics.setUserProperty(name, value);
        else
            AnalyticsRecorder.setUserProperty(name, value);
    }

    /**
     * Sends the event to Firebase Analytics, or to the stand-in while Firebase can't start.
     */
    private static void send(String event, Bundle bundle) {
        if(mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(event, bundle);
        else
            AnalyticsRecorder.logEvent(event, bundle);
    }

}
