/*
 * Maps biometric prompt outcomes to the given callbacks. Errors store their message in
 * SettingsUtils.cachedText. User cancellations then run onCancel and lockouts run onLockout; other
 * codes only store the message. A success runs onSuccess, and a single failed attempt is only
 * logged.
 */
package net.lormelix.util;

import android.text.TextUtils;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import net.lormelix.notiarch.R;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final FragmentActivity activity;
    public final Runnable onCancel;
    public final Runnable onLockout;
    public final Runnable onSuccess;

    public BiometricCallback(FragmentActivity activity, Runnable onCancel, Runnable onLockout, Runnable onSuccess) {
        this.activity = activity;
        this.onCancel = onCancel;
        this.onLockout = onLockout;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Log.v("HBiometric", "onAuthenticationError: " + errorCode + ", " + ((Object) errString));
        SettingsUtils.cachedText = errString;

        FragmentActivity activity = this.activity;
        // In BiometricPrompt, 10 and 13 are ERROR_USER_CANCELED and ERROR_NEGATIVE_BUTTON, and 7
        // and 9 are ERROR_LOCKOUT and ERROR_LOCKOUT_PERMANENT. An empty system message is replaced
        // with a local string.
        if (errorCode == 10 || errorCode == 13) {
            if (TextUtils.isEmpty(errString))
                SettingsUtils.cachedText = activity.getString(R.string.generic_error_user_canceled);
            Runnable runnable = onCancel;
            if (runnable != null)
                runnable.run();
        } else if (errorCode == 7 || errorCode == 9) {
            if (TextUtils.isEmpty(errString))
                SettingsUtils.cachedText = activity.getString(R.string.fingerprint_error_lockout);
            Runnable runnable2 = onLockout;
            if (runnable2 != null)
                runnable2.run();
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Log.v("HBiometric", "onAuthenticationSucceeded: " + result.getAuthenticationType());
        // Unlike onCancel and onLockout, onSuccess is called without a null check.
        onSuccess.run();
    }

    @Override
    public final void onAuthenticationFailed() {
        Log.v("HBiometric", "onAuthenticationFailed");
    }
}
