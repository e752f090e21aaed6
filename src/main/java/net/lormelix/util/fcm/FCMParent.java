/*
 * Static FCM entry points and shared constants: an intent action for received messages, two
 * literal URL placeholder texts including their braces, and three integer priority codes. Of the
 * methods, only priorityHighOrNormal computes a value, narrowing any priority to HIGH or NORMAL.
 */
package net.lormelix.util.fcm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * FCM core, public methods.
 */
@SuppressWarnings({"JavadocBlankLines", "JavadocDeclaration", "unused"})
public class FCMParent {
    public static final String ACTION_FCM_RECEIVED_MSG = "net.lormelix.util.fcm.ACTION_FCM_RECEIVED_MSG";
    public static final String IIT_IN_URL_PATTERN = "{iit}";
    public static final String TOKEN_IN_URL_PATTERN = "{token}";

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    public static void init(@NonNull Context context, @NonNull String from, @Nullable Map<String, Object> data) {
    }

    @Nullable
    public static String getCloudMsgToken(@NonNull String from) {
        return null;
    }

    public static void subscribeToTopic(@NonNull Context context, @NonNull String topic) {
    }

    public static void unsubscribeFromTopic(@NonNull Context context, @NonNull String topic) {
    }

    // Only 1 gives HIGH (1); null, 0, 2 or any other number all give NORMAL (2).
    public static int priorityHighOrNormal(@Nullable Integer priority) {
        if(priority != null && priority == PRIORITY_HIGH)
            return PRIORITY_HIGH;
        return PRIORITY_NORMAL;
    }

    public static void sendRegistrationIdToBackendIfExistsAndNotSent() {
    }
}
