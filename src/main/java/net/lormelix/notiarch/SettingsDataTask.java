/*
 * Performs the database side of settings actions off the main thread, selected by a byte code in
 * get, and also serves as a progress sink. Code 0 returns a version string, 1 removes empty and
 * duplicate rows, 2 checks and may recover the database, 3 builds the size summary, 4 deletes the
 * whole database, and any other code clears temporary files and trims memory. The progress methods
 * format a message and post it to the activity's UI thread, dropping it once the activity is gone;
 * codes 1 and 2 pass new instances with codes 5 and 6 to their long jobs.
 */
package net.lormelix.notiarch;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lormelix.db.DbDataSource;
import net.lormelix.db.DBManager;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.ResultProvider;
import net.lormelix.util.async.ScopedLock;

public final class SettingsDataTask implements ResultProvider, SettingsCallback {
    public final byte action;
    public final ASettings.PrefsFragment fragment;

    public SettingsDataTask(ASettings.PrefsFragment fragment, byte action) {
        this.action = action;
        this.fragment = fragment;
    }

    /**
     * Example: progress 40 with 1024 processed bytes gives the wait text, a new line and "40 %
     * (1024)"; zero or negative bytes leave the parenthesis out.
     */
    public void showProgress(int progress, long processedBytes) {
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;

        StringBuilder sb = new StringBuilder();
        sb.append(ASettings.waitText).append("\n").append(progress).append(" %");
        if (processedBytes > 0)
            sb.append(" (").append(processedBytes).append(")");
        fragment.getActivity().runOnUiThread(new com.vungle.ads.internal.ilrd.MessageRunnable(sb.toString(), (byte) 2));
    }

    /**
     * Keeps only the text between the first and second colon: "step:Copying rows:3" shows "Copying
     * rows", while text without a colon or with nothing after it shows just the wait text.
     */
    public void onProgress(String statusData) {
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;

        String status = null;
        if (!TextUtils.isEmpty(statusData.toString()) && statusData.toString().toLowerCase().contains(":".toLowerCase())) {
            List<String> parts = TextUtils.isEmpty(statusData.toString()) ? Collections.<String>emptyList() : Arrays.asList(statusData.toString().split(":"));
            if (parts.size() > 1)
                status = parts.get(1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(ASettings.waitText);
        sb.append(TextUtils.isEmpty(status) ? "" : "\n" + status);
        fragment.getActivity().runOnUiThread(new com.vungle.ads.internal.ilrd.MessageRunnable(sb.toString(), (byte) 3));
    }

    @Override
    public Object get() {
        CharSequence valueText;
        CharSequence valueRawTime;
        switch (action) {
            // getDBVer
            case 0:
                valueText = null;
                try {
                    // Both statements fetch a connection from the fragment's storage; a failed
                    // SQLite version query is logged on its own and still lets the schema version
                    // show.
                    int dbVer = DBManager.getDatabaseVersion(fragment.storage.getConnection());
                    String sqlVer = "";
                    SQLiteConnection connection = fragment.storage.getConnection();
                    try (SQLiteStatement statement = connection.prepare("SELECT sqlite_version();")) {
                        if (statement.step())
                            sqlVer = statement.getText(0);
                    } catch (Throwable t) {
                        DBManager.logThrowable("getEngineVersion", t, false);
                    }
                    // E.g. version 5 with a non-empty engine version gives "5 / " followed by it;
                    // with no engine version it is just "5", and with neither the result stays
                    // null.
                    if (dbVer != 0 || !TextUtils.isEmpty(sqlVer)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(dbVer);
                        sb.append(TextUtils.isEmpty(sqlVer) ? "" : " / " + sqlVer);
                        valueText = sb.toString();
                    }
                } catch (Exception e) {
                    Log.exceptionLogAndSendToCrashService("PrefsFragment", "bindSummaryCustom, db ver", e);
                }
                return valueText;

            // removeDuplicates
            case 1:
                // Empty rows are removed before duplicates; only the duplicate count is returned,
                // but removing either kind queues a list refresh.
                long removedEmptys = NotificationStorage.cleanEmptys();
                SettingsDataTask statusProgressTask = new SettingsDataTask(fragment, (byte) 5);
                long removedTotal = NotificationStorage.removeDuplicates(statusProgressTask);
                if (removedTotal > 0 || removedEmptys > 0)
                    NotificationStorage.enqueueListMainRefresh();
                return removedTotal;

            // checkDatabase
            case 2:
                DBManager storage = fragment.storage;
                Pair<Boolean, Boolean> dbCheck = storage.checkAndRepairDatabase();
                // The first flag means the check passed; otherwise the second flag decides whether
                // recovery is attempted, and its result becomes the answer.
                if (dbCheck.first)
                    return true;
                else if (dbCheck.second)
                    return storage.recoverDatabase(new SettingsDataTask(fragment, (byte) 6));
                else
                    return false;

            // getSize
            case 3:
                CharSequence pref = null;
                // On failure the count stays 0 and the summary is null unless it was already
                // built.
                Long notiCount = 0L;
                try {
                    long bSize = fragment.storage.getDatabaseTotalSize();
                    String sSize = SystemUtils.formatFileSize(bSize);
                    long freeSpace = AppBase.instance.getFilesDir().getUsableSpace();
                    String sFree = SystemUtils.formatFileSize(freeSpace);
                    NotiTable tNoti = (NotiTable) DbDataSource.getInstance(NotiTable.class);
                    long count = tNoti.count(null, null);
                    valueText = AppBase.getLocalizedString(R.string.data_size);
                    // E.g. 120 rows in a database formatted as "2 MB" read "120 (2 MB)", while an
                    // empty table shows only the size; the second pair value counts rows that
                    // still hold a picture.
                    valueRawTime = count > 0 ? (count + " (" + sSize + ")") : sSize;
                    pref = TextUtils.concat(valueText, ":  ", valueRawTime, SystemUtils.makeSmallText("\n\n" + AppBase.getLocalizedString(R.string.usable_space) + ": " + sFree));
                    notiCount = ((NotiTable) DbDataSource.getInstance(NotiTable.class)).count("picture IS NOT NULL", null);
                } catch (Exception e) {
                    Log.exceptionLogAndSendToCrashService("PrefsFragment", "dataSizeRunnable", e);
                }
                return new Pair<>(pref, notiCount);

            // cleanAll
            case 4:
                Application application = null;
                // Without an activity there is no Application to trim, so that step is skipped.
                if (fragment.getActivity() != null)
                    application = fragment.getActivity().getApplication();
                Log.v("NotificationStorage", "cleanAll");
                DBManager dbManager = DBManager.getInstance();
                // Holding both the manager's monitor and DBManager.lock keeps other holders of
                // either out while connections close, the file and its sidecars are deleted and
                // the instance is reset, in that order.
                synchronized (dbManager) {
                    Log.d("DBManager", "removeDatabaseCompletely");
                    try (ScopedLock scopedLock = new ScopedLock(DBManager.lock)) {
                        dbManager.closeAllConnections();
                        DBManager.deleteFileAndSidecars(AppBase.instance.getDatabasePath("default.db"));
                        DBManager.resetInstance(true);
                    }
                }
                ImportExportUtils.cleanImportExportDir();
                if (application != null)
                    application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
                NotificationStorage.notifyStorageUpdated(0, "cleanAll", 0L);
                NotificationStorage.enqueueListMainRefresh();
                break;

            // cleanCache
            default:
                // Reached for code 7 from SettingsActionRunnable and for any other unnamed code;
                // it returns null after the refresh is queued.
                ImportExportUtils.cleanImportExportDir();
                if (fragment.getActivity() != null && fragment.getActivity().getApplication() != null)
                    fragment.getActivity().getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
                NotificationStorage.enqueueListMainRefresh();
                break;
        }
        return null;
    }
}
