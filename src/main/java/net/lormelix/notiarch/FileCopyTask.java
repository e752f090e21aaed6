/*
 * Runs as a task named "save". call streams the file into the content Uri in 4096-byte chunks and
 * reports progress each time the whole percent changes. It returns a Boolean. onResult receives
 * that Boolean and passes an object built from the activity, result, file and size to
 * Dialogs.postDelayed with a 200 ms delay, then clears the import/export directory.
 */
package net.lormelix.notiarch;

import android.net.Uri;

import com.vungle.ads.internal.b3;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.Dialogs;
import net.lormelix.util.async.AbstractTask;

/**
 * Copies a file to a target Uri with progress, deleting the source when done.
 */
public final class FileCopyTask extends AbstractTask {
    public final File file;
    public final Uri uri;
    public final BaseActivity activity;
    /**
     * Text shown above the percent in each progress message.
     */
    public final String name2;
    /**
     * Used only for the object built in onResult; progress is computed from the file's own length.
     */
    public final long size;

    public FileCopyTask(File file, Uri uri, BaseActivity activity, String name2, long size) {
        super("save");
        this.file = file;
        this.uri = uri;
        this.activity = activity;
        this.name2 = name2;
        this.size = size;
    }

    @Override
    public final void onResult(Object result) {
        Dialogs.postDelayed(new b3(activity, (Boolean)result, file, size), 200);

        // The directory is cleared whatever the result was.
        ImportExportUtils.cleanImportExportDir();
    }

    @Override
    public final Object call() {
        // With no source file the target Uri is never opened.
        if(!file.exists()) {
            Log.w("HFileSystem", "copyFileToTargetUri, no surce: " + file);
            return false;
        }
        Log.v("HFileSystem", "copyFileToTargetUri, " + file + " => " + uri);
        // The length is read once, so percentages are relative to the size before copying starts.
        long length = file.length();

        try(FileInputStream in = new FileInputStream(file);
            OutputStream out = AppBase.instance.getContentResolver().openOutputStream(uri)) {
            // The resolver can return null for the Uri; the method then returns false and the
            // source stays.
            if(out == null)
                return false;

            byte[] buffer = new byte[4096];
            int lastPercent = -1;
            long copied = 0L;
            int read;
            while((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                // A zero-length file skips progress entirely, which avoids dividing by zero.
                if(length > 0L) {
                    copied += read;
                    // Long arithmetic avoids int overflow on large files; e.g. 2048 bytes copied
                    // of 8192 gives 100*2048/8192 = 25.
                    int percent = (int)(100L * copied / length);
                    if(percent != lastPercent) {
                        // progress is reported on the UI thread only while the activity is alive
                        if(!activity.isFinishing())
                            activity.runOnUiThread(new ProgressToastRunnable(name2, percent, (byte)1));
                        lastPercent = percent;
                    }
                }
            }
            out.flush();
            out.close();
            // The source is deleted only after a full copy, flush and close. Any exception returns
            // false and keeps it.
            file.delete();
            return true;
        } catch(Exception e) {
            Log.e("HFileSystem", "copyFileToTargetUri", e);
        }

        return false;
    }
}
