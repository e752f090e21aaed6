/*
 * One class serves four callback interfaces, and the type of target depends on the mode and on the
 * method called. As a ResultProvider, get() branches on mode: mode 1 builds the blacklist item
 * list, mode 6 re-adds pending redacted notifications and dismisses pending packages, mode 7 sends
 * a backend request, and every other mode builds a share intent carrying debug info. onResult and
 * the two-argument onActivityResult handle a document-picker result by starting an import
 * download. The one-argument onActivityResult logs an activity result's extras and forwards them
 * to the holder's callback.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Arrays;
import java.util.List;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.BackendTask;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.HActivityResult;
import net.lormelix.util.ResultCallback;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.ResultProvider;
import net.lormelix.util.async.TaskRunner;

public final class MultiTaskCallback implements ResultProvider, ResultCallback,
        ActivityResultCallback, HActivityResult.OnActivityResult {

    public final byte mode;
    public final Object target;

    public MultiTaskCallback(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public Object get() {
        // Any mode other than 1, 6 or 7 falls to default, which casts `target` to APro.
        switch (mode) {
            // Packages saved under listKey come first, each marked selected, followed by every
            // launcher app not already listed. BlacklistItemOrder decides the final order.
            case 1: {
                BlacklistAdapter blacklistAdapter = (BlacklistAdapter) target;
                Log.v("AdpBlacklist", "reload");
                List<BlacklistItem> newItems = new java.util.ArrayList();
                String[] p = NotificationStorage.getCommaList(blacklistAdapter.listKey);
                List<String> checkedPackages;
                // A missing comma list is treated as empty.
                if (p != null) {
                    checkedPackages = Arrays.asList(p);
                } else {
                    checkedPackages = new java.util.ArrayList();
                }
                if (!checkedPackages.isEmpty()) {
                    for (String packageName : checkedPackages) {
                        BlacklistItem blacklistItem = new BlacklistItem();
                        String appName = SystemUtils.getAppName(packageName);
                        // getAppName returning null marks the package uninstalled and gives it the
                        // localized uninstalled label instead of a name.
                        blacklistItem.label = appName != null ? appName.trim() : AppBase.getLocalizedString(R.string.uninstalled);
                        blacklistItem.packageName = packageName;
                        blacklistItem.uninstalled = appName == null;
                        blacklistItem.selected = true;
                        newItems.add(blacklistItem);
                        blacklistAdapter.loadIcon(packageName);
                    }
                }
                PackageManager packageManager = AppBase.instance.getPackageManager();
                Intent mainAppsIntent = new Intent(Intent.ACTION_MAIN, null);
                mainAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only activities matching ACTION_MAIN with CATEGORY_LAUNCHER are listed, sorted
                // here by display name.
                List<ResolveInfo> mainApps = SystemUtils.packageManager().queryIntentActivities(mainAppsIntent, 0);
                mainApps.sort(new ResolveInfo.DisplayNameComparator(packageManager));
                if (!mainApps.isEmpty()) {
                    for (ResolveInfo resolveInfo : mainApps) {
                        // Packages already added as selected are skipped here.
                        if (!checkedPackages.contains(resolveInfo.activityInfo.packageName)) {
                            BlacklistItem blacklistItem = new BlacklistItem();
                            blacklistItem.label = resolveInfo.loadLabel(packageManager).toString().trim();
                            blacklistItem.packageName = resolveInfo.activityInfo.packageName;
                            blacklistItem.selected = false;
                            newItems.add(blacklistItem);
                            blacklistAdapter.loadIcon(blacklistItem.packageName);
                        }
                    }
                }
                newItems.sort(new androidx.core.provider.BlacklistItemOrder((byte) 7));
                return newItems;
            }

            case 6: {
                NotificationListener notificationListener =
                        (NotificationListener) target;
                try {
                    // Sleeps 500 ms on the calling thread before reading the active notifications;
                    // an interruption is swallowed.
                    Thread.sleep(500);
                } catch (Throwable ignored) {}
                StatusBarNotification[] activeNotifications = notificationListener.readActiveNotifications();
                Bitmap.CompressFormat compressFormat = NotificationStorage.PNG_FORMAT;

                if (!TextUtils.isEmpty(SettingsUtils.getString2("pending_redacted_notifications", null))) {
                    String pendingRedaction = SettingsUtils.getString2("pending_redacted_notifications", "");
                    // The key is removed before matching, so the pending list is used once even
                    // when there are no active notifications.
                    SettingsUtils.remove2("pending_redacted_notifications");

                    if (activeNotifications != null && activeNotifications.length != 0 && !TextUtils.isEmpty(pendingRedaction)) {
                        Log.v("NotificationStorage", "updatePendingRedactedNotifications, active count: " + activeNotifications.length);

                        java.util.List<String> pending = new java.util.ArrayList(Arrays.asList(pendingRedaction.split(";")));
                        boolean changedItem = false;

                        for (StatusBarNotification statusBarNotification : activeNotifications) {
                            if (NotificationStorage.canBeAdded(statusBarNotification)) {
                                String pkg = statusBarNotification.getPackageName();

                                for (String p : pending) {
                                    // Entries are separated by ';'. An entry matches if it equals
                                    // the package name or contains the name wrapped in '|', so
                                    // "x|com.a|y" matches com.a.
                                    if (p.equals(pkg) || p.contains("|" + pkg + "|")) {
                                        if (NotificationStorage.add(statusBarNotification) > -1)
                                            changedItem = true;
                                        // The loop stops at the first matching entry, so each
                                        // notification is added at most once.
                                        break;
                                    }
                                }
                            }
                        }

                        // One list refresh is queued for the whole batch, and only if at least one
                        // add returned -1 or more.
                        if (changedItem)
                            NotificationStorage.enqueueListMainRefresh();
                    }
                }

                // Runs whether or not any redaction was pending.
                notificationListener.dismissPendingDismissPackages(activeNotifications);
                return null;
            }

            case 7: {
                ((BackendTask) target).sendRequest();
                return null;
            }

            // Builds a text/plain send intent holding the debug info, a divider line and the log
            // text, with a subject tagged with the package name. The caller receives the intent;
            // nothing is started here.
            default: {
                APro activity = (APro) target;
                final String exportText = Log.getDebugInfo()
                        + "\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n"
                        + Log.getLogText();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + activity.getPackageName() + "] App debug info");
                shareIntent.putExtra(Intent.EXTRA_TEXT, exportText);
                return shareIntent;
            }
        }
    }

    /** Document picker answer delivered by BaseActivity.lifecycleHelper. */
    @Override
    public void onActivityResult(Object result, Bundle extras) {
        // Forwards to onResult with the two arguments swapped.
        onResult(extras, result);
    }

    @Override
    public void onResult(Bundle bundle, Object result) {
        // Here target must be a BaseActivity and result an ActivityResult.
        BaseActivity activity = (BaseActivity) target;
        ActivityResult activityResult = (ActivityResult) result;

        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            Uri uri = activityResult.getData().getData();
            if (uri != null) {
                // The import directory is cleaned before free space is checked against the
                // document's length.
                ImportExportUtils.cleanImportExportDir();

                if (!ImportExportUtils.hasEnoughSpaceForImport(SystemUtils.getDocumentLength(uri))) {
                    Log.w("ImportExport", "importData: free space not enough");
                    // When space is short, only a toast is shown and no import starts.
                    Toast.makeText(AppBase.instance, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                } else {
                    String message = AppBase.getLocalizedString(R.string.downloading);
                    DialogHelper.showLoading(activity, message);
                    // DownloadUriTask copies the document to imported.zip in the user directory
                    // and is given imported.db there as its output, along with the loading
                    // message.
                    java.io.File zipFile = new java.io.File(SystemUtils.getUserDirectory(), "imported.zip");
                    java.io.File output = new java.io.File(SystemUtils.getUserDirectory(), "imported.db");
                    TaskRunner.instance.executeAsync(new DownloadUriTask(uri, zipFile, activity, message, output));
                }
            } else {
                Toast.makeText(AppBase.instance, "No source selected", Toast.LENGTH_LONG).show();
            }
        } else {
            // A non-OK result code or a missing data intent both show the canceled toast.
            Toast.makeText(AppBase.instance, R.string.canceled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(Object result) {
        HActivityResult holder = (HActivityResult) target;
        String tag = holder.getLogSuffix();
        Log.v("HActivityResult", "callOnActivityResult" + tag + ", result: " + result);
        // Extras stay null unless result is an ActivityResult whose data intent carries them.
        Bundle resultExtras = null;

        if (result instanceof ActivityResult) {
            Intent resultintent = ((ActivityResult) result).getData();
            if (resultintent != null) {
                resultExtras = resultintent.getExtras();
                if (resultExtras != null && !resultExtras.isEmpty()) {
                    Log.v("HActivityResult", "callOnActivityResult" + tag + ", has extras: " + resultExtras.size());
                    Log.dumpBundle("HActivityResult", resultExtras);
                }
            }
        }

        HActivityResult.OnActivityResult callback = holder.getOnActivityResult();
        // The callback is called even when resultExtras is null. A missing callback is only
        // logged.
        if (callback != null)
            callback.onActivityResult(result, resultExtras);
        else
            Log.v("HActivityResult", "callOnActivityResult" + tag + ", activity result callback is null");
    }
}
