/*
 * Copies a local file to a content Uri as a background task and posts ProgressToastRunnable
 * updates to the UI thread while it copies. call() does the copy and returns a Boolean, and
 * onResult hands that value to an ExportResultRunnable scheduled after 200 ms, then cleans the
 * import/export directory. The source file is deleted only after the whole copy finishes without
 * an exception.
 */
package net.lormelix.notiarch;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vungle.ads.internal.ExportResultRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskBase;

public final class CopyFileTask extends TaskBase {
    public final File sourceFile;
    public final Uri targetUri;
    public final BaseActivity activity;
    public final String title;
    public final long startTime;

    public CopyFileTask(@NonNull File sourceFile, @NonNull Uri targetUri, @NonNull BaseActivity activity, final String title, final long startTime) {
        super("save");
        this.sourceFile = sourceFile;
        this.targetUri = targetUri;
        this.activity = activity;
        this.title = title;
        this.startTime = startTime;
    }

    @Override
    public void onResult(@Nullable Object result) {
        // The cast relies on call() always returning a Boolean; the 200 ms delay is passed to
        // DialogHelper.runDelayed.
        DialogHelper.runDelayed(new ExportResultRunnable(activity, (Boolean) result, sourceFile, startTime), 200);

        // Runs whether the copy succeeded or failed.
        ImportExportUtils.cleanImportExportDir();
    }

    @Nullable
    @Override
    public Object call() {
        boolean success = false;

        if (!sourceFile.exists()) {
            Log.e("HFileSystem", "copyFileToTargetUri, no surce: " + sourceFile);
        } else {
            Log.v("HFileSystem", "copyFileToTargetUri, " + sourceFile + " => " + targetUri);
            long totalBytes = sourceFile.length();
            long copiedBytes = 0;
            int lastPercent = -1;
            try (FileInputStream fis = new FileInputStream(sourceFile)) {
                try (OutputStream os = AppBase.instance.getContentResolver().openOutputStream(targetUri)) {
                    // A null stream from the resolver skips the copy, so success stays false and
                    // the source is kept.
                    if (os != null) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) >= 0) {
                            os.write(buffer, 0, bytesRead);
                            // The guard avoids dividing by zero for an empty source file, which
                            // then gets no progress updates.
                            if (totalBytes > 0) {
                                copiedBytes += bytesRead;
                                // Example: 2048 of 8192 bytes copied gives 2048 * 100 / 8192 = 25.
                                int percent = (int) (copiedBytes * 100 / totalBytes);
                                // Posting only when the percent changes caps the updates at 101
                                // per copy, however many 4 KB reads there are.
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    if (!activity.isFinishing())
                                        activity.runOnUiThread(new ProgressToastRunnable(title, percent, (byte) 1));
                                }
                            }
                        }
                        os.flush();
                        os.close();
                        success = true;
                        // The source is removed only here, after flush and close succeed.
                        sourceFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e("HFileSystem", "copyFileToTargetUri", e);
                success = false;
            }
        }
        return success;
    }

}
