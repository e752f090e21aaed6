/*
 * Static helpers for the import/export flow. One empties the user directory, and the other checks
 * usable space in the app's files directory before an import. Both catch and log exceptions
 * instead of throwing.
 */
package net.lormelix.notiarch;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

public abstract class ImportExportUtils {

    public static final String[] ALLOWED_MIME_TYPES = {
        "application/zip",
        "application/x-sqlite3",
        "application/octet-stream"
    };

    public static void cleanImportExportDir() {
        Log.v("ImportExport", "cleanImportExportDir");
        try {
            SystemUtils.deleteDirContents(SystemUtils.getUserDirectory().getAbsolutePath());
        } catch (Exception ex) {
            Log.e("ImportExport", "cleanImportExportDir", ex);
        }
    }

    public static boolean hasEnoughSpaceForImport(long requiredBytes) {
        try {
            long freeBytes = AppBase.instance.getFilesDir().getUsableSpace();
            // For example, a 100 MB file needs more than 350 MB usable space. The double product
            // is truncated to long.
            long neededBytes = (long) (requiredBytes * 3.5);
            Log.v("ImportExport", "hasEnoughSpaceForImport, free: " + SystemUtils.formatFileSize(freeBytes) + ", required: " + SystemUtils.formatFileSize(neededBytes));
            return freeBytes > neededBytes;
        } catch (Exception ex) {
            Log.e("ImportExport", "hasEnoughSpaceForImport", ex);
            // A failed check counts as enough space, so the caller goes on with the import.
            return true;
        }
    }
}
