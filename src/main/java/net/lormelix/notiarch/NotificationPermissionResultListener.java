/*
 * Handles the outcome of a notification permission request. A granted POST_NOTIFICATIONS entry
 * runs the test notification runnable. A denial opens a settings dialog, but only when
 * notifications are still disabled for the app.
 */
package net.lormelix.notiarch;

import android.Manifest;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import net.lormelix.util.AppBase;
import net.lormelix.util.HActivityResult;
import net.lormelix.util.HPermissions;
import net.lormelix.util.Log;

/**
 * Result listener to execute TestNotificationRunnable after successful notification permission
 * grant and show a dialog leading to app notification settings if denied.
 */
public final class NotificationPermissionResultListener implements HActivityResult.OnActivityResult {
    private final TestNotificationRunnable onGranted;
    private final ASettings settings;
    private final String title;

    public NotificationPermissionResultListener(TestNotificationRunnable onGranted, ASettings settings, String title) {
        this.onGranted = onGranted;
        this.settings = settings;
        this.title = title;
    }

    @Override
    public void onActivityResult(Object result, Bundle extras) {
        // The result is a map from permission name to grant state; a null map or an absent entry
        // is handled as a denial.
        @SuppressWarnings("unchecked") Map<String, Boolean> grantedMap = (Map<String, Boolean>)result;
        if(grantedMap != null && grantedMap.get(Manifest.permission.POST_NOTIFICATIONS) == Boolean.TRUE) {
            Log.v("NotificationUtils", "askForNotificationPermissionIfNeeded, granted");
            onGranted.run();
        }else{
            Log.w("NotificationUtils", "askForNotificationPermissionIfNeeded, DENY");

            // If notifications are enabled anyway, the denial is only logged; otherwise the dialog
            // uses the intent from LastCheckScheduler and passes the settings activity and title.
            if(!NotificationManagerCompat.from(AppBase.getAppContext()).areNotificationsEnabled()) //notifications disabled on device
                HPermissions.dialogSettings(settings, Manifest.permission.POST_NOTIFICATIONS, LastCheckScheduler.getNotificationSettingsIntent(), title);
        }
    }
}
