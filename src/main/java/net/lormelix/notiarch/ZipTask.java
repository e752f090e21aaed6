/*
 * Runs one zip or extract step of import/export as a background task, chosen by mode. Mode 0
 * compresses one file into a single-entry zip, then asks the user for a place to save it with a
 * create-document request. Any other mode unpacks the first entry of a zip into target and, on
 * success, starts a DbTransferTask to restore from it. Both branches of call() post progress,
 * delete the source after success, delete the target after an exception and return a Boolean that
 * onResult reads. On failure the import/export directory is cleaned, the loading dialog dismissed
 * and a toast shown.
 */
package net.lormelix.notiarch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lormelix.util.AppBase;
import net.lormelix.util.CountingFileInputStream;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskBase;
import net.lormelix.util.async.TaskRunner;

public final class ZipTask extends TaskBase {

    /**
     * Any value other than 0 takes the extract path in both switches, not just 1.
     */
    public final byte mode;//0=zip, 1=extract
    public final BaseActivity activity;
    public final File source, target;
    public final String title;

    public ZipTask(@NonNull File source, @NonNull File target, @NonNull BaseActivity activity, @NonNull final String title, final byte mode) {
        super(mode == 1 ? "extract" : "zip");
        this.mode = mode;
        this.source = source;
        this.target = target;
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onResult(@Nullable final Object result) {
        switch (mode) {
            case 0:
                // The cast relies on call() always returning a Boolean.
                if (!(boolean) result) {
                    Log.e("ImportExport", "exportData: zip failed");
                    ImportExportUtils.cleanImportExportDir();
                    Toast.makeText(AppBase.instance, R.string.compressing_failed, Toast.LENGTH_LONG).show();
                    DialogHelper.dismissLoading();
                } else {
                    // If the activity is finishing, the zip is discarded along with the directory
                    // and no save request is made.
                    if (activity.isFinishing()) {
                        ImportExportUtils.cleanImportExportDir();
                        DialogHelper.dismissLoading();
                    } else {
                        Intent intent = null;
                        if (!target.exists()) {
                            Log.e("HFileSystem", "startSaveFileIntent, no source: " + target);
                        } else {
                            String filename = target.getName();
                            String mimeType = null;
                            // Example: "backup.zip" has its dot at 6, giving "zip"; dot > 0 leaves
                            // names such as ".zip" with no extension.
                            int dot = filename.lastIndexOf('.');
                            if (dot > 0) {
                                String ext = filename.substring(dot + 1).toLowerCase();
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            }
                            if (mimeType == null) {
                                // Fallback when the platform knows no type: ".db" names get the
                                // SQLite type, and everything else gets octet-stream.
                                mimeType = filename.endsWith(".db") ? "application/x-sqlite3" : "application/octet-stream";
                            }
                            // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE lets the user choose a
                            // location, suggesting the zip's own file name.
                            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_TITLE, filename);
                            Log.v("HFileSystem", "startSaveFileIntent: " + intent);
                        }

                        try {
                            // The CallbackDispatcher gets this task, the zip and the activity to
                            // handle the chosen location.
                            activity.resultLauncher.launch(
                                    intent,
                                    new androidx.transition.CallbackDispatcher(
                                            this, target, activity));
                        } catch (final ActivityNotFoundException e) {
                            // Without an activity to handle the request, the zip is discarded and
                            // loading ends here.
                            Log.e("ImportExport", "exportData, ActivityNotFoundException: ACTION_CREATE_DOCUMENT not supported", e);

                            Toast.makeText(AppBase.instance, "This device does not support standard file creation (ACTION_CREATE_DOCUMENT).", Toast.LENGTH_LONG).show();
                            ImportExportUtils.cleanImportExportDir();
                            DialogHelper.dismissLoading();
                        }
                    }
                }
                break;

            default:
                // Restore starts only if extraction reported success and the extracted file is
                // present.
                if ((boolean) result && target.exists()) {
                    final String message = AppBase.getSettingString(R.string.restoring);
                    DialogHelper.setLoadingMessage(message);
                    TaskRunner.instance.executeAsync(new DbTransferTask(target, activity, message));
                } else {
                    Log.e("ImportExport", "importData: extract failed");
                    ImportExportUtils.cleanImportExportDir();
                    DialogHelper.dismissLoading();
                    Toast.makeText(AppBase.instance, R.string.extracting_failed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Nullable
    @Override
    public Object call() {
        switch (mode) {
            case 0: {
                boolean success = false;
                if (!source.exists()) {
                    Log.e("HCompress", "zipFile, source not exists: " + source);
                } else {
                    Log.v("HCompress", "zipFile: " + source.getName() + " => " + target.getName());
                    // An old target is removed before writing, so an earlier archive cannot remain
                    // after this run.
                    if (target.exists())
                        target.delete();
                    try (
                            FileOutputStream fos = new FileOutputStream(target)) {
                        try (ZipOutputStream zos = new ZipOutputStream(fos); FileInputStream fis = new FileInputStream(source)) {
                            // The archive holds exactly one entry, named after the source file.
                            ZipEntry zipEntry = new ZipEntry(source.getName());
                            zos.putNextEntry(zipEntry);

                            byte[] buffer = new byte[4096];
                            long totalBytes = source.length();
                            long al = 0;
                            int read;
                            int lastPercent = -1;
                            while ((read = fis.read(buffer)) >= 0) {
                                zos.write(buffer, 0, read);
                                al += read;
                                if (totalBytes > 0) {
                                    // Example: 3000 of 12000 bytes gives 25; totalBytes of 0 skips
                                    // progress and avoids division by zero.
                                    int c = (int) (al * 100 / totalBytes);
                                    if (c != lastPercent) {
                                        // Clamped to 100 before posting, though the raw value is
                                        // what gets compared next time.
                                        lastPercent = Math.min(c, 100);
                                        if (!activity.isFinishing())
                                            activity.runOnUiThread(new ProgressToastRunnable(title, lastPercent, (byte) 0));
                                    }
                                }
                            }
                            // The entry is closed here; closing the resources then finishes the
                            // archive.
                            zos.closeEntry();
                            Log.d("HCompress", "zipFile, compressed bytes: " + al);
                            // The source is deleted only after every byte has been written.
                            if (source.delete())
                                Log.d("HCompress", "zipFile, source del: " + source.getName());

                            success = true;
                        }
                    } catch (Exception e) {
                        Log.e("HCompress", "zipFile", e);
                        // A partly written zip is removed so no broken archive is left.
                        if (target.exists())
                            target.delete();
                        success = false;
                    }
                }
                return success;
            }

            default: {
                boolean success = false;
                Log.v("HCompress", "zipExtractFile: " + source + " => " + target);
                if (!source.exists()) {
                    Log.e("HCompress", "zipExtractFile: source not exist");
                } else {
                    if (target.exists())
                        target.delete();
                    long totalBytes = source.length();
                    // The counter array is passed to CountingFileInputStream, and progress divides
                    // readCount[0] by the archive's length rather than counting extracted bytes;
                    // this method never updates the array itself.
                    long[] readCount = {0};
                    try (InputStream fis = new CountingFileInputStream(source, readCount); ZipInputStream zis = new ZipInputStream(fis)) {
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(target)) {
                            // Only the first entry is extracted. With no entry, success stays
                            // false, although the output stream has already created an empty
                            // target.
                            if (zis.getNextEntry() != null) {
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                int lastPercent = -1;
                                while ((bytesRead = zis.read(buffer)) >= 0) {
                                    fos.write(buffer, 0, bytesRead);
                                    if (totalBytes > 0) {
                                        int percent = (int) (readCount[0] * 100 / totalBytes);
                                        if (percent != lastPercent) {
                                            // Clamped to 100 before posting, the same as in the
                                            // zip branch.
                                            lastPercent = Math.min(percent, 100);
                                            if (!activity.isFinishing())
                                                activity.runOnUiThread(new ProgressToastRunnable(title, lastPercent, (byte) 3));
                                        }
                                    }
                                }
                                fos.flush();
                                zis.closeEntry();
                                success = true;
                                // The archive is deleted only after its entry has been fully
                                // written to target.
                                source.delete();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("HCompress", "zipExtractFile", e);
                        // A partly extracted file is removed, so onResult's target.exists() check
                        // fails as well.
                        if (target.exists())
                            target.delete();
                        success = false;
                    }
                }
                return success;
            }
        }
    }
}
