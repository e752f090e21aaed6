/*
 * Wraps the Google Play services Credentials API to read and save a login for this app. request
 * asks for a password credential under an account type built from the package name and hands a
 * found credential to the callback; save stores an email with a password string. When either call
 * fails with a resolvable error, a system dialog is started on the given activity with RC_READ or
 * RC_SAVE, so that activity has to handle those codes in its result handling. Each call builds a
 * fresh client.
 */
package net.lormelix.util;

import android.app.Activity;
import android.content.IntentSender;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Smart lock
 */
public class HSmartLock {
    private static final String TAG = "HSmartLock";
    /**
     * Request codes passed to startResolutionForResult; the activity's result handler tells a read
     * resolution from a save resolution by these values.
     */
    public static final int RC_READ = 1410;
    public static final int RC_SAVE = 1411;

    /**
     * Get credentials client
     * @return CredentialsClient
     */
    private static CredentialsClient getClient(Activity activity){
        return Credentials.getClient(activity, new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build());
    }

    /**
     * Call this to start search for credentials
     * @param activity Activity
     */
    public static void request(final Activity activity, final OnCredentialRetrieved credentialCallback) {
        Log.v(TAG, "request");
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes("//" + AppBase.getAppContext().getPackageName())
                .build();

        getClient(activity).request(credentialRequest).addOnCompleteListener(
                new OnCompleteListener<CredentialRequestResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                        if (task.isSuccessful()) {
                            // A null callback or a null result just ends the call; nothing is
                            // reported back in that case.
                            if(credentialCallback != null && task.getResult() != null)
                                credentialCallback.onCredentialRetrieved(task.getResult().getCredential()); //got user credentials
                            return;
                        }
                        Exception e = task.getException();
                        Log.v(TAG, "request, exception: " + e);
                        // Only a resolvable error with RESOLUTION_REQUIRED opens the picker; other
                        // failures, including resolvable ones with another status, are just logged
                        // and the callback is never invoked.
                        if (e instanceof ResolvableApiException) {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            if(rae.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED){
                                try {
                                    rae.startResolutionForResult(activity, RC_READ);
                                }catch(IntentSender.SendIntentException sie){
                                    Log.e(TAG, "request, Failed to send resolution: " + sie);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Save credential
     * @param activity Activity
     */
    public static void save(final Activity activity, String email, String passwordMD5) {
        // The email becomes the credential id and passwordMD5 is stored as its password exactly as
        // passed.
        Credential credential = new Credential.Builder(email).setPassword(passwordMD5).build();
        getClient(activity).save(credential).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "save: OK, Credentials saved");
                            return;
                        }
                        Exception e = task.getException();
                        // Unlike request, any resolvable error starts the resolution here,
                        // whatever its status code; a non-resolvable one is only logged.
                        if (e instanceof ResolvableApiException) {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            try {
                                rae.startResolutionForResult(activity, RC_SAVE);
                            }catch(IntentSender.SendIntentException sie){
                                Log.e(TAG, "save, Failed to send resolution: " + sie);
                            }
                        } else {
                            Log.e(TAG, "save, Request has no resolution: " + e);
                        }
                    }
                });
    }

    public static void disableAutoSignIn(Activity activity){
        // The returned task is not observed, so a failure here goes unreported.
        getClient(activity).disableAutoSignIn();
    }

    public interface OnCredentialRetrieved {
        void onCredentialRetrieved(Credential credential);
    }

}
