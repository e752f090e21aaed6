/*
 * Manages Firebase Cloud Messaging topic subscriptions and sends the messaging token to a backend.
 * init stores the backend URL and parameter patterns in static fields, checks Play Services,
 * subscribes or unsubscribes the default and dev topics, and requests a token. The send methods
 * read those fields later, so init must run first or every send is cancelled. Subscription and
 * registration state is persisted through SettingsUtils keys, so an action that is already
 * recorded is skipped. isSendingToBackend blocks new sends until clearSendingFlag runs.
 */
package net.lormelix.util.fcm;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lormelix.notiarch.MultiTaskCallback;
import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.BackendTask;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.TaskCallback;
import net.lormelix.util.async.TaskRunner;

/**
 * Firebase Cloud Messaging helper utility class: topic subscriptions and token registration
 * with a backend.
 */
public class FCM extends FCMParent {
    private static final String TAG = "FCM";

    /**
     * Every install subscribes to android, and dev builds also subscribe to android-dev.
     */
    private static final String TOPIC_DEFAULT = "android";
    private static final String TOPIC_DEV = TOPIC_DEFAULT + "-dev";

    private static final String PROPERTY_IS_REGISTERED = "fcm_isRegisteredOnBackend";
    private static final String PROPERTY_IS_REGISTERED_NO = "NO";
    private static final String PROPERTY_IS_REGISTERED_TIME = "fcm_isRegisteredOnBackend_time";
    private static final String PROPERTY_IS_SUBSCRIBED_TOPIC_DEFAULT = "fcm_isSubscribedTopicDefault";
    private static final String PROPERTY_IS_SUBSCRIBED_TOPIC_DEV = "fcm_isSubscribedTopicDev";
    private static final String PROPERTY_IS_SUBSCRIBED_TOPIC = "fcm_isSubscribedTopic_";
    /**
     * A backend registration older than this many days is sent again even when the token has not
     * changed.
     */
    private static final int BACKEND_REFRESH_DAYS = 7;

    private static String cloudMsgToken = null;
    private static String registerUrl = null;
    private static Map<String, Object> paramsPatterns = null;
    /**
     * Set when a send starts and cleared only by clearSendingFlag; while it is true, every
     * sendRegistrationIdToBackend call returns early.
     */
    private static boolean isSendingToBackend = false;
    private static CloudMsgReceivedListener receivedListener = null;

    /**
     * @return the listener that receives cloud messages, or null when none is registered.
     */
    @SuppressWarnings("unused")
    public static @Nullable CloudMsgReceivedListener getRegisteredOnCloudMsgReceivedListener() {
        return receivedListener;
    }

    /**
     * Registers the listener that receives cloud messages; null removes it.
     */
    @SuppressWarnings("unused")
    public static void registerOnCloudMsgReceivedListener(final @Nullable CloudMsgReceivedListener listener) {
        receivedListener = listener;
    }

    /**
     * @param context Context.
     * @param registerUrl Url that handles token, for integration with your backend server.
     * @param paramsPatterns Backend request parameters.
     */
    public static void init(final @NonNull Context context,
                            final @Nullable String registerUrl,
                            final @Nullable Map<String, Object> paramsPatterns) {
        Log.v(TAG, "init");

        // Stored before the Play Services check, so the URL and patterns are kept even when init
        // returns early.
        FCM.registerUrl = registerUrl;
        FCM.paramsPatterns = paramsPatterns;

        if(!checkPlayServices(context)) {
            Log.w(TAG, "init, no valid Google Play Services found");
            return;
        }

        FirebaseApp.initializeApp(AppBase.instance);
        final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        // The flag is written only in the success listener, so a failed subscription is tried
        // again on the next init.
        if(!SettingsUtils.getBoolean2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEFAULT, false)) {
            Log.v(TAG, "init, subscribe to default topic: " + TOPIC_DEFAULT);

             firebaseMessaging.subscribeToTopic(TOPIC_DEFAULT)
                     .addOnSuccessListener(FCM::markDefaultTopicSubscribed);
        }else
            Log.v(TAG, "init, subscribe to default topic: " + TOPIC_DEFAULT + ", do nothing, already subscribed");

        // Dev builds get the dev topic. Other builds drop it if an earlier run recorded a
        // subscription, and the flag is cleared only once the unsubscription succeeds.
        if(AppBase.isDev()) {
            if(!SettingsUtils.getBoolean2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEV, false)) {
                Log.v(TAG, "init, ENV is dev, subscribe to topic: " + TOPIC_DEV);

                firebaseMessaging.subscribeToTopic(TOPIC_DEV)
                        .addOnSuccessListener(FCM::markDevTopicSubscribed);
            }else
                Log.v(TAG, "init, ENV is dev, subscribe to topic: " + TOPIC_DEV + ", do nothing, already subscribed");
        }else if(SettingsUtils.getBoolean2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEV, false)) {
            Log.v(TAG, "init, unsubscribe from topic: " + TOPIC_DEV);

            firebaseMessaging.unsubscribeFromTopic(TOPIC_DEV)
                    .addOnSuccessListener(FCM::clearDevTopicSubscribed);
        }else
            Log.v(TAG, "init, unsubscribe from topic: " + TOPIC_DEV + ", do nothing, already unsubscribed");

        final Task<Void> task;
        // With auto-init disabled the task fails at once, so logRegisterFailure logs the reason.
        if(!firebaseMessaging.isAutoInitEnabled()) {
            task = Tasks.forException(new IllegalStateException("API disabled. Please enable it by adding {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} to your app's manifest."));
        }else {
            // The token value is dropped here and only success or failure is logged; cloudMsgToken
            // changes only through setCloudMsgToken.
            task = firebaseMessaging.getToken().onSuccessTask(token -> Tasks.forResult(null));
        }
        task.addOnSuccessListener(FCM::logRegisterSuccess)
                .addOnFailureListener(FCM::logRegisterFailure);
    }

    /**
     * Success callbacks for init's Firebase tasks, so the topic flags change only after Firebase
     * reports success.
     */
    public static void clearDevTopicSubscribed(final Void aVoid) {
        SettingsUtils.remove2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEV);
    }

    public static void logRegisterSuccess(final Void aVoid) {
        Log.v(TAG, "init, register, onSuccess");
    }

    public static void logRegisterFailure(final Exception e) {
        Log.e(TAG, "init, register, onFailure", e);
    }

    public static void markDevTopicSubscribed(final Void aVoid) {
        SettingsUtils.putBoolean2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEV, true);
    }

    public static void markDefaultTopicSubscribed(final Void aVoid) {
        SettingsUtils.putBoolean2(PROPERTY_IS_SUBSCRIBED_TOPIC_DEFAULT, true);
    }

    /**
     * Used as the unsubscription success callback with the per-topic key, so the key is removed
     * only after Firebase confirms the unsubscription.
     */
    private static void clearTopicSubscribed(final @NonNull String propertyName, final Void aVoid) {
        SettingsUtils.remove2(propertyName);
    }

    private static void markTopicSubscribed(final @NonNull String propertyName, final Void aVoid) {
        SettingsUtils.putBoolean2(propertyName, true);
    }

    /**
     * Returns true only when the availability check returns 0. Any other code shows the Play
     * Services error notification and returns false, and so does any exception from the check.
     */
    private static boolean checkPlayServices(final @NonNull Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        try {
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if(resultCode != 0) {
                // user-recoverable result codes
                if(resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 9)
                    Log.w(TAG, "checkPlayServices: isUserRecoverableError");
                else
                    Log.w(TAG, "checkPlayServices: not supported!");
                googleApiAvailability.showErrorNotification(context, resultCode);
                return false;
            }
            return true;
        } catch(final Exception e) {
            Log.e(TAG, "checkPlayServices", e);
            return false;
        }
    }

    /**
     * Subscribe to FCM topic, unless already marked as subscribed.
     * @param context Context.
     * @param topic Topic name.
     */
    public static void subscribeToTopic(final @NonNull Context context, final @NonNull String topic) {
        if(!checkPlayServices(context)) {
            Log.w(TAG, "subscribeToTopic, no valid Google Play Services found");
            return;
        }

        // Each topic has its own key, so topic news gives fcm_isSubscribedTopic_news; this key is
        // separate from the keys init uses for the default and dev topics, and it is set only on
        // success, so a failed subscription is tried again.
        final String subscribePropertyName = PROPERTY_IS_SUBSCRIBED_TOPIC + topic;
        if(!SettingsUtils.getBoolean2(subscribePropertyName, false)) {
            Log.v(TAG, "subscribeToTopic: " + topic);
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnSuccessListener(aVoid -> markTopicSubscribed(subscribePropertyName, aVoid));
        }else
            Log.v(TAG, "subscribeToTopic: " + topic + ", do nothing, already subscribed");
    }

    /**
     * Unsubscribe from FCM topic, if marked as subscribed.
     * @param context Context.
     * @param topic Topic name.
     */
    @SuppressWarnings("unused")
    public static void unsubscribeFromTopic(final @NonNull Context context, final @NonNull String topic) {
        if(!checkPlayServices(context)) {
            Log.w(TAG, "unsubscribeFromTopic, no valid Google Play Services found");
            return;
        }

        final String subscribePropertyName = PROPERTY_IS_SUBSCRIBED_TOPIC + topic;
        // Only topics recorded as subscribed are unsubscribed; a topic subscribed other than
        // through subscribeToTopic has no flag and is left as it is.
        if(SettingsUtils.getBoolean2(subscribePropertyName, false)) {
            Log.v(TAG, "unsubscribeFromTopic: " + topic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnSuccessListener(aVoid -> clearTopicSubscribed(subscribePropertyName, aVoid));
        }else
            Log.v(TAG, "unsubscribeFromTopic: " + topic + ", do nothing, already unsubscribed");
    }

    /**
     * Returns FCM token.
     * @param defaultToken Default value if token isn't available yet.
     * @return Token.
     */
    public static @CheckResult
    @Nullable
    String getCloudMsgToken(final @Nullable String defaultToken) {
        // Returns the default until setCloudMsgToken stores a non-null token.
        return cloudMsgToken != null ? cloudMsgToken : defaultToken;
    }

    public static void setCloudMsgToken(final @Nullable String cloudMsgToken) {
        FCM.cloudMsgToken = cloudMsgToken;
    }

    private static boolean isRegisteredInBackend(final @NonNull String token) {
        // True only when the stored token equals this one; an unset key reads as NO, which is also
        // the value setAsNotRegisteredInBackend writes.
        return SettingsUtils.getString2(PROPERTY_IS_REGISTERED, PROPERTY_IS_REGISTERED_NO)
                .equals(token);
    }

    /**
     * Sends registration token to {@link #registerUrl}, set with {@link #init} method.
     * Does nothing if a request is already being sent.
     * @param token Token.
     */
    public static void sendRegistrationIdToBackend(final @NonNull String token) {
        // Checked before registerUrl, and the flag is set only after both checks pass, so a
        // cancelled call leaves it false.
        if(isSendingToBackend) {
            Log.v(TAG, "sendRegistrationIdToBackend, is sending already, cancel");
            return;
        }

        if(registerUrl == null) {
            Log.w(TAG, "sendRegistrationIdToBackend, registerUrl is null, cancel");
            return;
        }

        Log.v(TAG, "sendRegistrationIdToBackend, registering...");

        isSendingToBackend = true;

        // Without patterns the request gets null parameters. For example, {t={token}, i={iit},
        // v=1} becomes {t=token, i=stored iit or empty, v=1}. Values are compared as strings, so a
        // null value reads as "null" and stays unchanged; the LinkedHashMap copy keeps the
        // patterns' iteration order.
        final Map<String, Object> params = paramsPatterns != null ? new LinkedHashMap<>(paramsPatterns) : null;
        if(params != null) {
            // Placeholder values are replaced in a copy, so the map passed to init keeps its
            // placeholders for every send.
            for(final Map.Entry<String, Object> entry : paramsPatterns.entrySet()) {
                final String value = String.valueOf(entry.getValue());
                if(value.equals("{iit}"))
                    params.put(entry.getKey(), SettingsUtils.getString2("iit", ""));
                else if(value.equals("{token}"))
                    params.put(entry.getKey(), token);
            }
        }

        final androidx.emoji2.text.RegistrationToken resultHandler = new androidx.emoji2.text.RegistrationToken(token, (byte) 6);
        final ArrayList<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>("X-Pckg", AppBase.instance.getPackageName()));
        headers.add(new Pair<>("X-ApiKey", AppBase.instance.getString(R.string.backendApiKey)));
        // The params fall back to an empty iit, but the X-Iit header is left out entirely when no
        // iit is stored.
        final String iit = SettingsUtils.getString2("iit", null);
        if(!TextUtils.isEmpty(iit))
            headers.add(new Pair<>("X-Iit", iit));

        final BackendTask task = new BackendTask(registerUrl, params, headers, resultHandler);
        // The request runs through TaskRunner, and its completion callback is given
        // AppBase.executor, not the calling thread.
        TaskRunner.ensureAsyncResult("Backend, call", new MultiTaskCallback(task, (byte) 7))
                .whenCompleteAsync(new TaskCallback(task, (byte) 0), AppBase.executor);
    }

    public static void clearSendingFlag() {
        isSendingToBackend = false;
    }

    /**
     * The time in milliseconds lets sendRegistrationIdToBackendIfExistsAndNotSent send again once
     * BACKEND_REFRESH_DAYS have passed.
     */
    private static void setAsRegisteredInBackend(final @NonNull String token) {
        Log.v(TAG, "setAsRegisteredInBackend: " + token);
        SettingsUtils.putString2(PROPERTY_IS_REGISTERED, token);
        SettingsUtils.putLong2(System.currentTimeMillis(), PROPERTY_IS_REGISTERED_TIME);
    }

    /**
     * Only the token key is reset; the stored time stays but is ignored, because
     * isRegisteredInBackend now returns false.
     */
    private static void setAsNotRegisteredInBackend() {
        Log.v(TAG, "setAsNotRegisteredInBackend");
        SettingsUtils.putString2(PROPERTY_IS_REGISTERED, PROPERTY_IS_REGISTERED_NO);
    }

    /**
     * Marks the token as not registered in the backend, so the next attempt sends it again.
     */
    public static void resetBackendRegistration() {
        setAsNotRegisteredInBackend();
    }

    @SuppressWarnings("unused")
    public static void markRegisteredInBackend(final String token) {
        setAsRegisteredInBackend(token);
    }

    public static void sendRegistrationIdToBackendIfExistsAndNotSent() {
        // Each early return leaves isSendingToBackend untouched; a URL, a token and a stored iit
        // are all needed before anything is sent.
        if(registerUrl == null) {
            Log.w(TAG, "sendRegistrationIdToBackendIfExistsAndNotSent, registerUrl is null, cancel");
            return;
        }

        final String token = getCloudMsgToken(null);
        if(TextUtils.isEmpty(token)) {
            Log.v(TAG, "sendRegistrationIdToBackendIfExistsAndNotSent, token empty, cancel");
            return;
        }

        if(TextUtils.isEmpty(SettingsUtils.getString2("iit", null))) {
            Log.v(TAG, "sendRegistrationIdToBackendIfExistsAndNotSent, iit empty, cancel");
            return;
        }

        // Skips only when the stored token matches and was registered less than 7 days ago. With a
        // registration at time T, a call at T plus 6 days returns here, while a call at T plus 8
        // days, or after a token change, sends the token again.
        if(isRegisteredInBackend(token) &&
                SettingsUtils.getLong2(PROPERTY_IS_REGISTERED_TIME) + TimeUnit.DAYS.toMillis(BACKEND_REFRESH_DAYS) > System.currentTimeMillis()) {
            Log.v(TAG, "sendRegistrationIdToBackendIfExistsAndNotSent, already registered, cancel");
            return;
        }

        sendRegistrationIdToBackend(token);
    }
}
