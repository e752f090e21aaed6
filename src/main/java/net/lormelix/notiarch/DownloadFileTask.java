/*
 * Copies a content Uri into a local file as a background task, then either starts extraction or
 * cleans up. call() streams the Uri into the file in 4096-byte chunks. When the document length is
 * known, it posts percent progress to the activity's UI thread. It returns true only after both
 * streams have closed without an exception. onResult() receives that Boolean: on success it checks
 * free space and queues an ExtractFileTask into extractDir, otherwise it clears the import/export
 * directory, hides progress and shows a toast.
 */
package net.lormelix.notiarch;

import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.Dialogs;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.AbstractTask;
import net.lormelix.util.async.TaskRunner;

public final class DownloadFileTask extends AbstractTask {

    public final Uri uri;
    public final File file;
    public final BaseActivity activity;
    public final String progressMessage;
    public final File extractDir;

    public DownloadFileTask(Uri uri,
                     File file,
                     BaseActivity activity,
                     String progressMessage,
                     File extractDir) {
        super("download");
        this.uri = uri;
        this.file = file;
        this.activity = activity;
        this.progressMessage = progressMessage;
        this.extractDir = extractDir;
    }

    @Override
    public final void onResult(Object result) {
        // Every return path in call() yields a boxed boolean, so the cast and unboxing hold.
        boolean isOk = (Boolean) result;

        if(isOk && file.exists()) {
            // The check needs free space of 3.5 times the downloaded size. If it fails, the whole
            // import/export directory is cleared before the dialog is hidden.
            if(!ImportExportUtils.hasEnoughSpaceForImport(file.length())) {
                Log.w("ImportExport", "importData: free space not enough");
                ImportExportUtils.cleanImportExportDir();
                Dialogs.hideProgress();
                Toast.makeText(AppBase.appContext, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                return;
            }

            String extractMessage = AppBase.getLocalizedString(R.string.extracting);
            // The progress dialog stays up with its text switched to the extracting message, and
            // ExtractFileTask continues from here.
            Dialogs.showProgress(extractMessage);
            TaskRunner.instance.executeAsync(new ExtractFileTask(file, extractDir, activity, extractMessage, (byte) 1));
        } else {
            Log.w("ImportExport", "importData: download failed");
            ImportExportUtils.cleanImportExportDir();
            Dialogs.hideProgress();
            Toast.makeText(AppBase.appContext, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final Object call() {
        Log.v("HFileSystem", "downloadFileFromUri: " + uri.toString() + " => " + file.getName());
        // An older copy under the same name is removed before FileOutputStream creates the file
        // again.
        if(file.exists()) //noinspection ResultOfMethodCallIgnored
            file.delete();

        long totalBytes = SystemUtils.getDocumentLength(uri);
        boolean finishedReading = false;

        try {
            try (InputStream in = AppBase.appContext.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
                // FileOutputStream has already created an empty file by this point. This early
                // false sends onResult down the failure path.
                if(in == null) return false;

                byte[] buf = new byte[4096];
                int len;
                int lastPercent = -1;
                long bytesRead = 0;

                while((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);

                    // Progress is skipped when the length is unknown or zero. The percent uses
                    // long math, so 2048 of 8192 bytes gives 25. A runnable is posted only when
                    // the whole percent changes, so there are at most about 101 posts.
                    if(totalBytes > 0) {
                        bytesRead += len;
                        int percent = (int) (100 * bytesRead / totalBytes);
                        if(percent != lastPercent) {
                            lastPercent = percent;
                            // Nothing is posted to an activity that is finishing.
                            if(!activity.isFinishing())
                                activity.runOnUiThread(new ProgressToastRunnable(progressMessage, percent, (byte) 2));
                        }
                    }
                }

                out.flush();
            }
            // only counts as done once both streams are closed without error
            finishedReading = true;
        } catch (Exception ex) {
            Log.e("HFileSystem", "downloadFileFromUri", ex);
            // A partial file is deleted and finishedReading stays false, so onResult reports the
            // download as failed.
            if(file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        }

        return finishedReading;
    }
}
