/*
 * Handles activity results in two ways, depending on which entry is called. The generic entry
 * forwards a result's extras, with the raw result, to a stored callback. The import entry checks
 * free space, shows a loading dialog and starts an async copy of the picked file into temp files.
 * Each entry casts target to a different type, so an instance works only with the entry that
 * matches its target.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;

import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;
import net.lormelix.util.BundleCallback;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

public final class ActivityResultHandler implements androidx.swiperefreshlayout.widget.j, BundleCallback, ActivityResultCallback {
    /**
     * Untyped on purpose: onResult casts it to ArchBaseActivity and onActivityResult to the holder
     * type read there, so a mismatched pairing throws ClassCastException.
     */
    public final Object target;

    public ActivityResultHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onResult(Bundle extras, Object resultObj) {
        ArchBaseActivity activity = (ArchBaseActivity) target;

        androidx.activity.result.b ar = (androidx.activity.result.b) resultObj;
        // Proceeds only when field a equals RESULT_OK and b is non-null; every other outcome shows
        // the canceled toast.
        if (ar.a == Activity.RESULT_OK && ar.b != null) {
            Uri uri = ar.b.getData();
            if (uri != null) {
                // The import/export directory is emptied before free space is measured, so earlier
                // leftovers are gone when the check runs.
                ImportExportUtils.cleanImportExportDir();
                // If there is too little space, the method returns before any dialog or task is
                // created.
                if (!ImportExportUtils.hasEnoughSpaceForImport(AppUtils.getContentSize(uri))) {
                    Log.e("ImportExport", "importData: free space not enough");
                    Toast.makeText(AppBase.instance, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                    return;
                }

                // The same string is shown in the dialog now and handed to the task.
                String s = AppBase.getSettingString(R.string.downloading);
                DialogHelper.showLoading(activity, s);

                File fileCopyTo = new File(AppUtils.getTempDir(), "imported.zip");
                File fileExportTo = new File(AppUtils.getTempDir(), "imported.db");

                // Two destinations go to the task: the zip path comes right after the uri, and the
                // db path comes last.
                DownloadUriTask task = new DownloadUriTask(uri, fileCopyTo, activity, s, fileExportTo);

                // onResult returns right after queuing; the copy happens off the calling thread.
                TaskRunner.instance.executeAsync(task);
            } else
                Toast.makeText(AppBase.instance, "No source selected", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(AppBase.instance, R.string.canceled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // The String in d_2 only labels log lines; c_2 holds the callback the result is forwarded
        // to.
        com.google.firebase.crashlytics.internal.analytics.c p = (com.google.firebase.crashlytics.internal.analytics.c) target;
        String id = (String) p.d_2;

        Log.v("HActivityResult", "callOnActivityResult" + id + ", result: " + result);

        Bundle b = null;
        // Extras are read only when the result is of that type and b is non-null; otherwise the
        // callback gets a null bundle but still receives the raw result.
        if (result instanceof androidx.activity.result.b) {
            androidx.activity.result.b ar = (androidx.activity.result.b) result;
            if (ar.b != null) {
                b = ar.b.getExtras();
                // Empty bundles are still forwarded, just not logged.
                if (b != null && !b.isEmpty()) {
                    Log.v("HActivityResult", "callOnActivityResult" + id + ", has extras: " + b.size());
                    Log.dumpBundle(b, "HActivityResult");
                }
            }
        }

        BundleCallback callback = (BundleCallback) p.c_2;
        // The raw result is passed through unchanged, so a callback such as onResult above can
        // inspect it itself.
        if (callback != null)
            callback.onResult(
                    b,
                    result
            );
        else
            Log.v("HActivityResult", "callOnActivityResult" + id + ", activity result callback is null");
    }
}
