/*
 * Handles the backend reply to the FCM token registration request. On an exact "REGISTERED" body
 * it marks the token as registered in FCM. On any other body, or on failure, it clears the backend
 * registration. In every case it then resets FCM's sending state.
 */
package net.lormelix.util.fcm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.lormelix.util.Backend;
import net.lormelix.util.Log;

import okhttp3.j;
import okhttp3.r0;

/**
 * Handle backend answer for sending app token to backend.
 */
public final class RegistrationIdCallback implements Backend.BackendCallback {
    /**
     * Token that was sent, kept so a successful reply can record which token got registered.
     */
    public final String token;

    /**
     * @param token FCM token.
     */
    public RegistrationIdCallback(String token) {
        super();
        this.token = token;
    }
    @Override
    public final void onFailure(@NonNull j call, int statusCode,
                          @Nullable String responseMsg, @Nullable Exception exception) {
        Log.v("FCM", "sendRegistrationIdToBackend, onFailure, code: " + statusCode +
                ", msg: " + responseMsg + ", " + exception);

        FCM.clearBackendRegistration();
        FCM.resetSendingState();
    }
    @Override
    public final void onResponse(@NonNull j call,
                           @NonNull r0 rawResponse,
                           @Nullable Map parsedResponse,
                           @Nullable String stringResponse) {
        Log.v("FCM", "sendRegistrationIdToBackend, onResponse backend: " + stringResponse);
        // Exact, case-sensitive match; a null body or "registered" in lower case counts as not
        // registered.
        if("REGISTERED".equals(stringResponse)) {
            FCM.markRegisteredInBackend(token);
        } else {
            FCM.clearBackendRegistration();
        }

        FCM.resetSendingState();
    }
}
