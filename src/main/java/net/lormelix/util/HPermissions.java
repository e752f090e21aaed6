/*
 * Builds a non-cancelable dialog telling the user to grant a permission in system settings, and
 * answers permission checks that depend on the API level. dialogSettings resolves readable text
 * for the permission through getPermissionLabel, falls back to a caller-supplied description, and
 * wires its positive button through onDialogButtonClick to openSettings. openSettings starts the
 * given intent or, when that is null or fails to start, this app's details page from
 * settingsIntent. Every check reads from the application context held by AppBase, so none needs a
 * caller context.
 */
package net.lormelix.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import net.lormelix.notiarch.R;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

/**
 * Helper class for permissions
 */
public class HPermissions{
    private static final String TAG = "HPermissions";

    /**
     * onClick from dialogSettings
     * @param settingsIntent Intent to show when settings is clicked, null to start default
     * @param ctx Context for activity call
     * @param dialog Dialog interface
     * @param which Clicked button
     */
    public static void onDialogButtonClick(final Intent settingsIntent, final Context ctx, DialogInterface dialog, int which){
        // Forwards unchanged to openSettings; dialog and which are passed on, but openSettings
        // does not read them.
        openSettings(settingsIntent, ctx, dialog, which);
    }

    public static AlertDialog dialogSettings(final Context ctx, final String permission, final Intent settingsIntent, final String inDesc){
        // For a non-empty permission this returns at least the raw permission name, even when the
        // lookup fails, so inDesc only takes over when permission is null or empty.
        String permissionLabel = getPermissionLabel(permission, true);
        String permissionText;
        if(TextUtils.isEmpty(permissionLabel) && !TextUtils.isEmpty(inDesc))
            permissionLabel = inDesc;
        permissionText = AppBase.getAppContext().getString(R.string.request_for_permission_settings_desc);
        if(!TextUtils.isEmpty(permissionLabel)) {
            // The label is appended in small text after two line breaks, and its newlines become
            // <br /> because the message is parsed as HTML below, where plain newlines collapse.
            permissionText = permissionText + "<br /><br /><small>" + permissionLabel.replace("\n", "<br />") + "</small><br />";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(AppBase.getAppContext().getString(R.string.request_for_permission_settings_title));
        builder.setMessage(HtmlCompat.fromHtml(permissionText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Back presses and outside taps do not dismiss the dialog; only Cancel, which has no
        // listener and just closes it, or the settings button end it.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(AppBase.getAppContext().getString(R.string.title_settings), (dialog, which) -> onDialogButtonClick(settingsIntent, ctx, dialog, which));

        return builder.create();
    }

    private static String getPermissionLabel(String permission, boolean includeGroup){
        String permissionText = null;
        String permissionGroupText = null;
        if(TextUtils.isEmpty(permission))
            return null;
        android.content.pm.PackageManager pm = AppBase.getAppContext().getPackageManager();
        try {
            // GET_META_DATA asks PackageManager to include meta-data; a permission name the system
            // does not know throws and lands in the catch below.
            PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            CharSequence label = pi.loadLabel(pm);
            // A label equal to the permission name carries no readable text, so the unlocalized
            // label is tried instead.
            if(!label.equals(permission)) {
                permissionText = label.toString().trim();
            }else{
                label = pi.nonLocalizedLabel;
                if(label != null && !label.equals(permission))
                    permissionText = label.toString().trim();
            }
            if(includeGroup) {
                String group = pi.group;
                if (group != null) {
                    // The group's description, not its label, is used as the main text; e.g.
                    // description "Access photos" with label "read storage" returns "Access photos
                    // (read storage)".
                    label = pm.getPermissionGroupInfo(group, 0).loadDescription(pm);
                    if (label != null && !label.equals(permission))
                        permissionGroupText = label.toString().trim();
                }
            }
        }catch(Exception ex){
            // Any lookup failure is only logged; whatever text was gathered before it is still
            // used below, down to the raw name.
            Log.e(TAG, "getPermissionLabel", ex);
        }
        if(!TextUtils.isEmpty(permissionGroupText) && !TextUtils.isEmpty(permissionText))
            return permissionGroupText + " (" + permissionText + ")";
        if(!TextUtils.isEmpty(permissionText))
            return permissionText;
        if(!TextUtils.isEmpty(permissionGroupText))
            return permissionGroupText;
        // Reached when neither text was found, so callers get the permission string itself rather
        // than null.
        return permission;
    }

    /**
     * Return true if the app can use full screen intents (always true below API 34)
     * @return true or false
     */
    public static boolean hasFullScreenIntentPermission(){
        // canUseFullScreenIntent exists only from API 34; below that the check always passes, and
        // a missing NotificationManager gives false.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager notificationManager = (NotificationManager) AppBase.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.canUseFullScreenIntent();
        }
        return true;
    }

    /**
     * Return true if the permission is granted
     * @param neededPermission Needed permission, ie. Manifest.permission.CAMERA
     * @return true or false
     */
    public static boolean hasPermission(String neededPermission){
        // Checks against the application context, so the answer reflects the app's grants
        // regardless of which screen calls it.
        return ContextCompat.checkSelfPermission(AppBase.getAppContext(), neededPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Useful to check notification permission for API33+
     *
     * @return true if API < 33 or on, false if off
     */
    public static boolean hasPostNotificationPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions report
        // true without checking.
        if(Build.VERSION.SDK_INT >= 33) {
            String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
            return ContextCompat.checkSelfPermission(AppBase.getAppContext(), PERMISSION_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Open settings if has intent, else start the default app settings
     */
    private static void openSettings(Intent settingsIntent, Context ctx, DialogInterface dialog, int which){
        // A caller-supplied intent is tried first; if it cannot be started, the exception is
        // logged and the app details page is opened instead.
        if(settingsIntent != null) {
            try {
                ctx.startActivity(settingsIntent);
            } catch (Exception e) {
                Log.e(TAG, "dialogSettings, bad settingsIntent, using default", e);
                ctx.startActivity(settingsIntent());
            }
            return;
        }
        ctx.startActivity(settingsIntent());
    }

    /**
     * Get settings intent
     * @return Intent
     */
    public static Intent settingsIntent() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's own page in the system's application details screen.
        i.setData(Uri.parse("package:" + AppBase.getAppContext().getPackageName()));
        // NEW_TASK allows starting from a non-activity context; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents list
        // once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return i;
    }
}
