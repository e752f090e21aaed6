/*
 * Computes the result of one settings-screen background job, chosen by the type byte given at
 * construction. The jobs are: database and engine version text, cleanup of empty and duplicate
 * entries, check-and-repair, a size summary, complete database removal, or a light refresh. Each
 * branch uses the fragment's database manager or static storage helpers. The return type differs
 * per branch, so the caller must know which type it asked for.
 */
package net.lormelix.notiarch;

import android.app.Application;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.lormelix.db.DbDataSource;
import net.lormelix.db.DatabaseManager;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.LockGuard;

public final class PrefsSupplier implements Supplier {
    /**
     * Values 0 to 4 select the numbered cases; any other value runs the default refresh.
     */
    public final byte type;
    public final ASettings.PrefsFragment fragment;

    public PrefsSupplier(ASettings.PrefsFragment fragment, byte type) {
        this.type = type;
        this.fragment = fragment;
    }

    /**
     * @noinspection ConstantConditions
     */
    @Override
    public Object get() {
        switch (type) {
            case 0: {
                Object dbVer = null;
                try {
                    // If getVersion throws, the engine query is skipped as well, since both share
                    // the outer try, and dbVer stays null.
                    int ver = DatabaseManager.getVersion(fragment.db.getConnection());
                    String sq = null;
                    SQLiteConnection connection = fragment.db.getConnection();
                    // engine version, failures are reported but do not abort the summary
                    try (SQLiteStatement statement = connection.prepare("SELECT sqlite_version();")) {
                        if (statement.step())
                            sq = statement.getText(0);
                    } catch (Throwable t) {
                        DatabaseManager.handleException("getEngineVersion", t, false);
                    }
                    // The result is null only when both parts are missing. Version 5 with engine
                    // text 3.45 gives "5 / 3.45"; with no engine text it gives just "5"; with
                    // version 0 and engine text it gives "0 / 3.45".
                    if (ver != 0 || !TextUtils.isEmpty(sq))
                        dbVer = ver + (TextUtils.isEmpty(sq) ? "" : " / " + sq);
                } catch (Exception e) {
                    Log.exceptionLogAndSendToCrashService("PrefsFragment", "bindSummaryCustom, db ver", e);
                }
                return dbVer;
            }
            case 1: {
                // Both counts decide whether the list is refreshed, but only the duplicate count
                // is returned.
                long deleted = NotificationStorage.cleanEmptys();

                // Progress of the duplicate scan is reported through the fragment.
                ProgressCallback progress = new ProgressCallback(fragment);
                long duplicates = NotificationStorage.removeDuplicates(progress);

                if (duplicates > 0 || deleted > 0)
                    NotificationStorage.enqueueListMainRefresh();

                return duplicates;
            }
            case 2: {
                DatabaseManager dm = fragment.db;
                // first is checked before second, so a true first returns TRUE without looking at
                // second. Both are unboxed, so neither may be null.
                Pair<Boolean, Boolean> dbCheck = dm.checkAndRepairDatabase();

                Boolean dbInserted = dbCheck.first;

                if (dbInserted)
                    return Boolean.TRUE;

                Boolean dbBroken = dbCheck.second;
                if (dbBroken) {
                    ProgressCallback progress = new ProgressCallback(fragment);

                    // Recovery runs only when second is true; its boolean is boxed into the return
                    // value.
                    boolean recovered = dm.recoverDatabase(progress);

                    return recovered;

                } else
                    return Boolean.FALSE;
            }
            case 3: {
                long count = 0;
                Long imagesCount = 0L;
                CharSequence dataSize = null;
                try {
                    String size = AppUtils.splitTopLevelCommas(fragment.db.getDatabaseTotalSize());

                    String us = AppUtils.splitTopLevelCommas(AppBase.instance.getFilesDir().getUsableSpace());

                    // With null filters, every row is counted; the same count call runs again
                    // below with a picture filter.
                    count = DbDataSource.getInstance(NotiTable.class).count(null, null);

                    // When count is 0 only the size is shown; otherwise the text reads, for
                    // example, 120 followed by the size in parentheses. Usable space follows as
                    // small text after a blank line.
                    dataSize = TextUtils.concat(AppBase.getSettingString(R.string.data_size), ":  ",
                            count > 0L ? count + " (" + size + ")" : size,
                            SystemUtils.createSmallText("\n\n" + AppBase.getSettingString(R.string.usable_space) + ": " + us));

                    imagesCount = DbDataSource.getInstance(NotiTable.class).count("picture IS NOT NULL", null);
                } catch (Exception e) {
                    // A failure partway keeps the values set so far, so dataSize may be null and
                    // imagesCount may still be 0.
                    Log.exceptionLogAndSendToCrashService("PrefsFragment", "dataSizeRunnable", e);
                }
                return new Pair<>(dataSize, imagesCount);
            }
            case 4: {
                Application app = null;
                if (fragment.getActivity() != null)
                    app = fragment.getActivity().getApplication();

                Log.v("NotificationStorage", "cleanAll");
                // The manager's monitor is taken first, then the static ReentrantLock; both are
                // held across close, file deletion and instance reset.
                DatabaseManager dbManager = com.google.firebase.datastorage.e.c0();
                synchronized (dbManager) {
                    Log.d("DBManager", "removeDatabaseCompletely");
                    ReentrantLock lock = DatabaseManager.lock;
                    // try-with-resources closes the guard at block end, even when deletion throws.
                    try (LockGuard guard = new LockGuard(lock)) {
                        dbManager.closeDatabase();
                        DatabaseManager.deleteDatabaseFiles(AppBase.instance.getDatabasePath("default.db"));
                        DatabaseManager.resetInstance(true);
                    }
                }
                ImportExportUtils.cleanImportExportDir();
                // Runs only when the fragment had an activity at the start of this branch.
                if (app != null)
                    app.onTrimMemory(40);
                // After the wipe, the change is announced and the main list is refreshed; the
                // branch returns null.
                NotificationStorage.onDataChanged(0, "cleanAll", 0L);
                NotificationStorage.enqueueListMainRefresh();
                return null;
            }
            default: {
                // Repeats the cleanup tail of case 4 without touching the database.
                ImportExportUtils.cleanImportExportDir();

                if (fragment.getActivity() != null && fragment.getActivity().getApplication() != null)
                    fragment.getActivity().getApplication().onTrimMemory(40);

                NotificationStorage.enqueueListMainRefresh();

                return null;
            }
        }

    }
}
