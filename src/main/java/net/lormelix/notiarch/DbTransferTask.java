/*
 * Runs one of two database transfers on a worker thread; which one depends on the constructor
 * used. Mode 0 copies the noti and notiPackage tables into a new SQLite file. Mode 1 merges rows
 * from such a file into the live database. Both modes ATTACH the other file to the shared
 * DBManager connection and DETACH it afterwards, so the same alias is never attached twice at
 * once. call() does the work, and onResult then either hands the exported file to a ZipTask or
 * posts the final import status. Import progress is counted in the static DBTable counters and
 * shown through ImportStatusRunnable.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.sqlite.SQLiteStatement;

import com.vungle.ads.internal.ImportStatusRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.lormelix.db.DBDataItem;

/**
 * Background DB transfer task: exports the tables to a new database file or imports them from one.
 */
public final class DbTransferTask extends net.lormelix.util.async.AbstractTask {
    /**
     * Set only by the constructors, to 0 for export or 1 for import. call() and onResult() both
     * branch on it, so they always take matching paths.
     */
    public final byte mode;
    public final BaseActivity activity;
    /**
     * For export, this is the database file to write; for import, it is the database file to read
     * from.
     */
    public final File file;
    /**
     * For export this holds the output zip File, and for import it holds the source String passed
     * to each status runnable. call() and onResult() cast it according to mode.
     */
    public final Object target;

    /**
     * Import constructor. tempDb must exist when call() runs; otherwise the task returns false
     * without touching the live database.
     */
    public DbTransferTask(File tempDb, BaseActivity activity, String importSrc) {
        super("import");
        mode = 1;
        file = tempDb;
        this.activity = activity;
        target = importSrc;
    }

    /**
     * Export constructor. Any existing tmpDb is deleted and rebuilt, and outZip becomes the
     * ZipTask destination in onResult.
     */
    public DbTransferTask(File tmpDb, File outZip, BaseActivity activity) {
        super("db export");
        mode = 0;
        file = tmpDb;
        target = outZip;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0: {
                net.lormelix.db.DBManager db = net.lormelix.db.DBManager.getInstance();
                ArrayList<String> tables = new ArrayList<>();
                // makes sure the table objects are created before exporting
                net.lormelix.db.DbDataSource.getInstance(net.lormelix.notiarch.db.NotiTable.class);
                tables.add("noti");
                net.lormelix.db.DbDataSource.getInstance(net.lormelix.notiarch.db.PackageTable.class);
                tables.add("notiPackage");
                net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile: " + file + ", tables: " + tables);
                if (tables.isEmpty()) {
                    net.lormelix.util.Log.e("DBManager", "exportTablesToNewFile, no tables");
                    return null;
                }
                // Deletes any earlier output first so that ATTACH opens a new, empty database. A
                // leftover file would already hold the tables, and CREATE TABLE would then fail.
                net.lormelix.db.DBManager.deleteFileAndSidecars(file);
                String exportPath = file.getAbsolutePath();
                try {
                    // ATTACH exposes the export file as schema export_target on the same
                    // connection. Each table can then be copied with a single INSERT ... SELECT.
                    net.lormelix.db.DBManager.execSQL(db.getConnection(), "ATTACH DATABASE '" + exportPath + "' AS export_target;");
                    // A single transaction covers every table. If any table fails, the ROLLBACK in
                    // the catch block undoes the whole export together.
                    net.lormelix.db.DBManager.execSQL(db.getConnection(), "BEGIN TRANSACTION;");
                    int exported = 0;
                    for (String table : tables) {
                        if (table == null || table.trim().isEmpty())
                            continue;
                        String createSql;
                        // Reads the table's own CREATE statement from sqlite_master. step() is
                        // false when no such table exists, which leaves createSql null.
                        try (SQLiteStatement statement = db.getConnection().prepare(
                                "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + table + "';")) {
                            createSql = statement.step() ? statement.getText(0) : null;
                        }
                        // A table missing from the live database is logged and skipped without
                        // counting, so exported can end up lower than tables.size().
                        if (TextUtils.isEmpty(createSql)) {
                            net.lormelix.util.Log.w("DBManager", "exportTablesToNewFile, mising struct: " + table);
                            continue;
                        }
                        // Rewrites the stored statement to create the table inside export_target
                        // with the same columns and constraints. For example, "CREATE TABLE noti
                        // (...)" becomes "CREATE TABLE export_target.noti (...)". Only that exact
                        // prefix text is rewritten.
                        try (SQLiteStatement statement = db.getConnection().prepare(
                                createSql.replace("CREATE TABLE " + table, "CREATE TABLE export_target." + table))) {
                            statement.step();
                        }
                        // SELECT * relies on the copy having the same column order as the source.
                        // That holds because the copy was created from the source's own statement.
                        try (SQLiteStatement statement = db.getConnection().prepare(
                                "INSERT INTO export_target." + table + " SELECT * FROM " + table + ";")) {
                            statement.step();
                        }
                        exported++;
                        net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile, exported: " + table);
                    }
                    // The code treats a non-null result from execSQL as failure. A failed COMMIT
                    // is therefore turned into an exception so that it takes the rollback path.
                    if (net.lormelix.db.DBManager.execSQL(db.getConnection(), "COMMIT;") != null)
                        throw new IllegalStateException("exportTablesToNewFile, commit failed");
                    net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile, exported: " + exported);
                } catch (Throwable e) {
                    try {
                        net.lormelix.db.DBManager.execSQL(db.getConnection(), "ROLLBACK;");
                        net.lormelix.db.DBManager.logThrowable("exportTablesToNewFile, export", e, false);
                        net.lormelix.db.DBManager.deleteFileAndSidecars(file);
                    } finally {
                        // DETACH sits in finally so that the alias is freed even if the rollback
                        // or cleanup throws. A later export can then attach export_target again.
                        if (net.lormelix.db.DBManager.execSQL(db.getConnection(), "DETACH DATABASE export_target;") == null)
                            net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile, detached: export_target");
                    }
                    return null;
                }
                // The success path also detaches before returning, so the connection no longer has
                // the file attached when onResult passes it on for compression.
                if (net.lormelix.db.DBManager.execSQL(db.getConnection(), "DETACH DATABASE export_target;") == null)
                    net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile, detached: export_target");
                net.lormelix.util.Log.v("DBManager", "exportTablesToNewFile, OK, result in: " + file.getAbsolutePath());
                return file;
            }
            default: {
                // Import branch. It returns a Boolean, and target is only used as the label for
                // the status runnables.
                String importSrc = (String) target;
                net.lormelix.db.DBManager db = net.lormelix.db.DBManager.getInstance();
                File tmpDb = file;
                // A missing file returns false before anything is attached. onResult still posts
                // the final status and cleans the directory.
                if (!tmpDb.exists()) {
                    net.lormelix.util.Log.e("DBManager", "attachDatabase, db not exists: " + tmpDb);
                    return false;
                }
                String tmpDbPath = tmpDb.getAbsolutePath();
                String attachAlias = "tmp_source";
                net.lormelix.util.Log.v("DBManager", "attachDatabase: " + tmpDbPath + ", alias: " + attachAlias);
                // If ATTACH fails, the method returns false before entering the try, so there is
                // nothing to detach.
                if (net.lormelix.db.DBManager.execSQL(db.getConnection(), "ATTACH DATABASE '" + tmpDbPath + "' AS " + attachAlias + ";") != null) {
                    return false;
                }
                net.lormelix.util.Log.v("DBManager", "attachDatabase, OK: " + attachAlias);
                try {

                // packages
                net.lormelix.notiarch.db.PackageTable packageDb = (net.lormelix.notiarch.db.PackageTable) net.lormelix.db.DbDataSource.getInstance(net.lormelix.notiarch.db.PackageTable.class);
                net.lormelix.util.Log.v("NotiPackage", "importData");
                String appsSearching = net.lormelix.util.AppBase.getLocalizedString(R.string.apps_searching);
                // Every UI update first checks isFinishing, because the task can outlive the
                // activity. Updates are posted with runOnUiThread because call() runs off the UI
                // thread.
                if (!activity.isFinishing())
                    activity.runOnUiThread(new ImportStatusRunnable(importSrc, appsSearching, (byte) 7));
                // Packages are imported before notifications so that the notification loop can
                // resolve each source package name to an id in the live database.
                ArrayList packages = packageDb.query("SELECT * FROM tmp_source.notiPackage ORDER BY _id", null);
                if (!packages.isEmpty()) {
                    packageDb.packageIds = null;
                    // The counters are static fields on DBTable. They are reset here for the
                    // package phase and reset again for the notification phase.
                    net.lormelix.db.DBTable.importAdded = 0;
                    net.lormelix.db.DBTable.importExisting = 0;
                    // For packages the total is known up front. After the third successful insert
                    // out of ten rows, for example, the progress text ends in "(3 / 10)".
                    net.lormelix.db.DBTable.importAll = packages.size();
                    for (Object row : packages) {
                        Map map = (Map) row;
                        String packageName = (String) map.get("package");
                        if (TextUtils.isEmpty(packageName)) {
                            net.lormelix.util.Log.e("NotiPackage", "importData, empty package name");
                            continue;
                        }
                        // Matching is by package name only. An existing package counts as existing
                        // and keeps its own title, icon and updated values.
                        int packageId = packageDb.getPackageId(packageName);
                        if (packageId > 0) {
                            net.lormelix.db.DBTable.importExisting++;
                            net.lormelix.util.Log.v("NotiPackage", "importData, exists: " + packageName + ", dev id: " + packageId);
                        } else {
                            DBDataItem item = new DBDataItem();
                            item.put(packageName, "package");
                            item.put(map.get("updated"), "updated");
                            item.put(map.get("title"), "title");
                            item.put(map.get("icon"), "icon");
                            // importAdded grows only when insert does not return -1, so after a
                            // failed insert the progress text repeats the previous count.
                            if (packageDb.insert(item) != -1L)
                                net.lormelix.db.DBTable.importAdded++;
                            String progress = appsSearching + "\n(" + net.lormelix.db.DBTable.importAdded + " / " + net.lormelix.db.DBTable.importAll + ")";
                            if (!activity.isFinishing())
                                activity.runOnUiThread(new ImportStatusRunnable(importSrc, progress, (byte) 7));
                        }
                    }
                    // Cleared after the inserts so that cached package data built before the
                    // import is not reused.
                    packageDb.packageIds = null;
                    NotificationStorage.clearPackagesCache();
                    AdapterNotifications.clearCache();
                    net.lormelix.util.Log.v("NotiPackage", "importData, all: " + net.lormelix.db.DBTable.importAll
                            + ", existing: " + net.lormelix.db.DBTable.importExisting + ", added: " + net.lormelix.db.DBTable.importAdded);
                }

                // notifications, one row at a time
                net.lormelix.notiarch.db.NotiTable notiDb = (net.lormelix.notiarch.db.NotiTable) net.lormelix.db.DbDataSource.getInstance(net.lormelix.notiarch.db.NotiTable.class);
                net.lormelix.util.Log.v("Noti", "importData");
                String notiTitle = net.lormelix.util.AppBase.getLocalizedString(R.string.title_notifications) + "\u2026";
                if (!activity.isFinishing())
                    activity.runOnUiThread(new ImportStatusRunnable(importSrc, notiTitle, (byte) 7));
                net.lormelix.notiarch.db.PackageTable packageDb2 = (net.lormelix.notiarch.db.PackageTable) net.lormelix.db.DbDataSource.getInstance(net.lormelix.notiarch.db.PackageTable.class);
                // The notification counters restart at zero. Here importAll grows row by row,
                // because the total is not counted in advance.
                net.lormelix.db.DBTable.importAdded = 0;
                net.lormelix.db.DBTable.importExisting = 0;
                net.lormelix.db.DBTable.importAll = 0;
                // lastId acts as a cursor: each query fetches the single next row whose _id is
                // above the last one seen, so only one source row is held at a time. For example,
                // after row 41 the next query uses n._id>41.
                int lastId = 0;
                while (true) {
                    // The LEFT JOIN supplies the source package name, because id_package refers to
                    // source package ids, which can differ from ids in the live database.
                    ArrayList rows = notiDb.query("SELECT n.*, p.package FROM tmp_source.noti AS n LEFT JOIN tmp_source.notiPackage AS p ON p._id=n.id_package WHERE n._id>"
                            + lastId + " ORDER BY n._id LIMIT 1", null);
                    if (rows.isEmpty())
                        break;
                    Map map = (Map) rows.get(0);
                    if (map == null) {
                        net.lormelix.util.Log.e("Noti", "importData, map is null");
                        break;
                    }
                    lastId = net.lormelix.util.SystemUtils.asInt(0, map.get("_id"));
                    // If _id reads as 0, the next query would start again from the first row, so
                    // the loop stops instead.
                    if (lastId == 0) {
                        net.lormelix.util.Log.e("Noti", "importData, no lastId");
                        break;
                    }
                    // importAll is counted before the checks below. Rows skipped for a missing
                    // package or time therefore count toward the total but toward neither
                    // importExisting nor importAdded.
                    net.lormelix.db.DBTable.importAll++;
                    String progress = notiTitle + "\n(" + net.lormelix.db.DBTable.importAdded + " / " + net.lormelix.db.DBTable.importAll + ")";
                    if (!activity.isFinishing())
                        activity.runOnUiThread(new ImportStatusRunnable(importSrc, progress, (byte) 7));
                    String packageName = (String) map.get("package");
                    Integer packageId;
                    if (!TextUtils.isEmpty(packageName))
                        packageId = packageDb2.getPackageId(packageName);
                    else
                        packageId = null;
                    // A package that was skipped earlier, for example because its name was empty,
                    // has no live id. Its notifications are then logged and skipped.
                    if (packageId == null || packageId.intValue() == 0) {
                        net.lormelix.util.Log.e("Noti", "importData, no packageId");
                        continue;
                    }
                    long time = net.lormelix.util.SystemUtils.asLong(map.get("time"), 0L);
                    if (time == 0L) {
                        net.lormelix.util.Log.e("Noti", "importData, no time");
                        continue;
                    }
                    int originId = net.lormelix.util.SystemUtils.asInt(0, map.get("originId"));
                    // A row with the same package id, originId and time already in noti counts as
                    // existing and is not inserted. Importing the same file twice therefore adds
                    // nothing the second time.
                    if (notiDb.queryColumnAsIntArray("SELECT _id FROM noti WHERE id_package='" + packageId.intValue()
                            + "' AND originId='" + originId + "' AND time='" + time + "' LIMIT 1").length > 0) {
                        net.lormelix.db.DBTable.importExisting++;
                        net.lormelix.util.Log.v("Noti", "importData, exists");
                        continue;
                    }
                    // Only the columns listed here are copied. The row gets a new _id in the live
                    // table.
                    DBDataItem item = new DBDataItem();
                    item.put(originId, "originId");
                    item.put(packageId, "id_package");
                    item.put(time, "time");
                    item.put(map.get("color"), "color");
                    item.put(map.get("title"), "title");
                    item.put(map.get("text"), "text");
                    item.put(map.get("textBig"), "textBig");
                    item.put(map.get("textSub"), "textSub");
                    item.put(map.get("ticker"), "ticker");
                    item.put(map.get("iconLarge"), "iconLarge");
                    item.put(map.get("iconSmall"), "iconSmall");
                    item.put(map.get("picture"), "picture");
                    if (notiDb.insert(item) != -1L)
                        net.lormelix.db.DBTable.importAdded++;
                    String progressAdded = notiTitle + "\n(" + net.lormelix.db.DBTable.importAdded + " / " + net.lormelix.db.DBTable.importAll + ")";
                    if (!activity.isFinishing())
                        activity.runOnUiThread(new ImportStatusRunnable(importSrc, progressAdded, (byte) 7));
                }
                net.lormelix.util.Log.v("Noti", "importData, all: " + net.lormelix.db.DBTable.importAll
                        + ", existing: " + net.lormelix.db.DBTable.importExisting + ", added: " + net.lormelix.db.DBTable.importAdded);

                } finally {
                // Detached once the loop finishes or throws. The method returns true even when rows
                // were skipped.
                net.lormelix.db.DBManager db2 = net.lormelix.db.DBManager.getInstance();
                net.lormelix.util.Log.v("DBManager", "detachDatabase: " + attachAlias);
                if (net.lormelix.db.DBManager.execSQL(db2.getConnection(), "DETACH DATABASE " + attachAlias + ";") == null)
                    net.lormelix.util.Log.v("DBManager", "detachDatabase, OK: " + attachAlias);
                }
                // Reached only when the body did not throw. If it throws, the exception leaves
                // call() after the finally block has detached the database.
                return true;
            }
        }
    }

    @Override
    public final void onResult(Object o) {
        // o is the value call() returned for the same mode: a File or null for export, and a
        // Boolean for import.
        switch (mode) {
            case 0: {
                File outZip = (File) o;
                // A null result means call() has already rolled back and deleted the file. The
                // loading dialog is dismissed and a toast reports the failure.
                if (outZip == null) { //export failed
                    net.lormelix.util.Log.e("ImportExport", "exportData: db export failed");
                    ImportExportUtils.cleanImportExportDir();
                    net.lormelix.util.DialogHelper.dismissLoading();
                    Toast.makeText(net.lormelix.util.AppBase.instance, R.string.export_db_failed, Toast.LENGTH_LONG).show();
                } else {
                    // On success the loading dialog switches to the compressing text, and a
                    // ZipTask continues the export with the database file and the target zip.
                    String progressText = net.lormelix.util.AppBase.getLocalizedString(R.string.compressing);
                    net.lormelix.util.DialogHelper.setLoadingMessage(progressText);
                    net.lormelix.util.async.TaskRunner.instance.executeAsync(new ZipTask(outZip, (File) target, activity, progressText, (byte) 0));
                }
                break;
            }
            default: {
                // result is false when the file was missing or ATTACH failed. The runnable
                // receives it either way, scheduled through runDelayed with 200.
                Boolean result = (Boolean) o;
                net.lormelix.util.DialogHelper.runDelayed(new ImportStatusRunnable(activity, result, (byte) 6), 200);
                // The directory is cleaned at once. The delayed runnable is given only the
                // activity and the result.
                ImportExportUtils.cleanImportExportDir();
            }
        }
    }
}
