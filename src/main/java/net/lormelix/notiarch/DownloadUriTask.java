/*
 * Copies the content behind a Uri into a local zip file on a worker thread and posts percent
 * progress. onResult then checks free space and starts a ZipTask that extracts the file into
 * extractTarget. If the copy fails or space is short, it clears the import/export directory,
 * dismisses the loading dialog and shows a toast.
 */
package net.lormelix.notiarch;

import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class DownloadUriTask extends net.lormelix.util.async.AbstractTask {
    public final BaseActivity activity;
    public final File extractTarget;
    /**
     * The copy destination. It is deleted before copying, and deleted again if copying throws.
     */
    public final File file;
    public final String title;
    public final Uri uri;

    public DownloadUriTask(Uri uri, File zipFile, BaseActivity activity, String title, File extractTarget) {
        super("download");
        this.uri = uri;
        file = zipFile;
        this.activity = activity;
        this.title = title;
        this.extractTarget = extractTarget;
    }

    @Override
    public final Object call() {
        net.lormelix.util.Log.v("HFileSystem", "downloadFileFromUri: " + uri.toString() + " => " + file.getName());
        if(file.exists())
            file.delete();

        // The total size is used only for percentages. When it is 0 or less, no progress is
        // posted, but the copy still runs.
        long totalSize = net.lormelix.util.SystemUtils.getDocumentLength(uri);
        boolean success = false;
        try(InputStream input = net.lormelix.util.AppBase.instance.getContentResolver().openInputStream(uri);
            FileOutputStream output = new FileOutputStream(file)) {
            // If openInputStream gives null, nothing is copied and success stays false, so
            // onResult takes the failure path.
            if(input != null) {
                byte[] buffer = new byte[4096];
                int lastPercent = -1;
                long copied = 0L;
                int read;
                while((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    if(totalSize > 0L) {
                        copied += read;
                        // The percent is computed in long arithmetic before dividing, and a toast
                        // runnable is posted only when the whole-number value changes. For
                        // example, 2048 of 8192 bytes gives 25, and later reads that stay at 25
                        // post nothing.
                        int percent = (int) (100L * copied / totalSize);
                        if(percent != lastPercent) {
                            if(!activity.isFinishing())
                                activity.runOnUiThread(new ProgressToastRunnable(title, percent, (byte) 2));
                            lastPercent = percent;
                        }
                    }
                }
                output.flush();
                success = true;
            }
        } catch(Exception e) {
            success = false;
            net.lormelix.util.Log.exceptionLogAndSendToCrashService("HFileSystem", "downloadFileFromUri", e);
            if(file.exists())
                file.delete();
        }
        return success;
    }

    @Override
    public final void onResult(Object o) {
        Boolean result = (Boolean) o;
        // Extraction needs both a true result and a file that still exists. Anything else falls
        // through to the download-failed toast.
        if(result && file.exists()) {
            // The downloaded size is checked against free space before extraction starts. On
            // failure the same cleanup runs as for a failed download.
            if(!ImportExportUtils.hasEnoughSpaceForImport(file.length())) {
                net.lormelix.util.Log.e("ImportExport", "importData: free space not enough");
                ImportExportUtils.cleanImportExportDir();
                net.lormelix.util.DialogHelper.dismissLoading();
                Toast.makeText(net.lormelix.util.AppBase.instance, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                return;
            }
            String title = net.lormelix.util.AppBase.getLocalizedString(R.string.extracting);
            net.lormelix.util.DialogHelper.setLoadingMessage(title);
            net.lormelix.util.async.TaskRunner.instance.executeAsync(new ZipTask(file, extractTarget, activity, title, (byte) 1));
            return;
        }
        net.lormelix.util.Log.e("ImportExport", "importData: download failed");
        ImportExportUtils.cleanImportExportDir();
        net.lormelix.util.DialogHelper.dismissLoading();
        Toast.makeText(net.lormelix.util.AppBase.instance, R.string.download_failed, Toast.LENGTH_LONG).show();
    }
}
