/*
 * Manages the single SQLite file default.db. It hands each thread its own connection and brings
 * the schema to user_version 8 when a connection opens. It also checks, repairs, vacuums and
 * rebuilds the file when it is damaged. getConnectionForThread caches connections by Thread and
 * calls createConnection, whose configureConnection runs setupDatabase for a new file or
 * handleUpgrade for an older or newer one; handleUpgrade chooses between a backup, recreate and
 * restore path and the additive handleUpgradeSafe. A persisted upgrade-mode flag with its
 * timestamp is shared by all these paths: while it is set, configureConnection skips schema work,
 * closeAllConnections and removeBackupTables do nothing and vacuum returns BUSY, and isUpgradeMode
 * drops it after ten minutes. Schema work started from configureConnection, VACUUM, repair and
 * recovery run inside a LockGuard on the fair DB_LOCK.
 */
package net.lormelix.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteDriver;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.AndroidSQLiteDriver;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import net.lormelix.notiarch.R;
import net.lormelix.notiarch.SettingsCallback;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.notiarch.db.PackageTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.LockGuard;

/**
 * A manager is normally obtained through getInstance; the constructor only stores the two command
 * lists, and the file is first touched when a connection is requested.
 */
public final class DBManager {
    private static final String TAG = "DBManager";
    /**
     * Connections open it through getDatabasePath, while getDatabaseTotalSize goes through
     * resolveDatabaseFile; recovery adds suffixes to this name, giving default.db_recovered.db and
     * default.db_corrupt_bak.db.
     */
    private static final String DB_NAME = "default.db";
    private static final int DB_VERSION_TARGET = 8;
    /**
     * Keys of values persisted through SystemUtils: the upgrade-mode flag and the time it was set,
     * the time of the last crash-service report, and the result and time of the last integrity
     * check.
     */
    private static final String KEY_IS_UPGRADE_MODE = "DBManager_is_upgrade_mode";
    private static final String KEY_IS_UPGRADE_MODE_TIME = "DBManager_is_upgrade_mode_time";
    private static final String KEY_LAST_THROWABLE_SENT = "DBManager_last_throwable_sent";
    private static final String KEY_LAST_CHECK_IS_OK = "DBManager_last_check_is_ok";
    private static final String KEY_LAST_CHECK_TIME = "DBManager_last_check_time";
    /**
     * Files that may sit beside the database; getDatabaseTotalSize adds their sizes, and
     * deleteFileAndSidecars and recoverDatabase delete them.
     */
    public static final String[] SIDECAR_SUFFIXES = {"-wal", "-shm", "-journal", "-lock", "-wipecheck"};
    /**
     * Name prefixes that getUserTableNames filters out, which keeps SQLite's own tables and the
     * dbhelper_backup_ copies made by copyTablesToBackup out of schema checks, backups and
     * recovery.
     */
    public static final String[] IGNORED_TABLE_PREFIXES = {"android_metadata", "sqlite_", "dbhelper_backup_"};
    public static final HashMap sharedCache = new HashMap<>();
    /**
     * Fair lock, so waiting threads get it roughly in arrival order; journal-mode changes, schema
     * work in configureConnection, VACUUM, repair and recovery run inside a LockGuard on it. It is
     * reentrant, so a thread already holding it can enter those blocks again.
     */
    public static final ReentrantLock DB_LOCK = new ReentrantLock(true);
    /**
     * Keyed by Thread; entries of ended threads are closed and removed by
     * closeDeadThreadConnections. Iteration must hold the map's monitor, as synchronizedMap requires.
     */
    public final Map<Thread, SQLiteConnection> connectionsByThread = Collections.synchronizedMap(new HashMap<>());
    /**
     * Statements that setupDatabase runs in order on a new file; handleUpgradeSafe,
     * verifyRequiredColumnsExist and isOnlyColumnsAddedOrNewTables also parse their CREATE TABLE
     * entries for table and column names.
     */
    public final ArrayList createCommands;
    /**
     * Run in order only on the classic path of handleUpgrade, after every table was copied to a
     * backup; the first one that fails hands the upgrade to handleUpgradeSafe.
     */
    public final ArrayList upgradeCommands;
    /**
     * 10 × 60 × 1000 = 600,000 ms; isUpgradeMode removes an upgrade-mode flag older than this.
     */
    private static final long MAX_UPGRADE_MODE_TIME = 10L * 60L * 1000L;
    /**
     * 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, five days. The product fits in int before it is
     * widened to long. Unless a call is a milestone, logThrowable sends to the crash service at
     * most once per interval.
     */
    private static final long LOG_EVERY = 5 * 24 * 60 * 60 * 1000;

    private static final class BatchMode {
        /**
         * Rows read per keyset query when recoverDatabase copies a table that has an _id column.
         */
        private static final int SIZE = 25;
    }

    /**
     * Status codes returned by checkpointAndTruncateWal and vacuumIfNeededCheckpoint. The
     * checkpoint itself gives only DONE, BUSY or FAILED; NOT_NEEDED and NO_SPACE come from the
     * vacuum checks.
     */
    private static final class MaintenanceResult {
        private static final int DONE = 1;
        private static final int NOT_NEEDED = 2;
        private static final int NO_SPACE = 3;
        private static final int BUSY = 4;
        private static final int FAILED = 5;
    }

    /**
     * The lists are stored as given, not copied, and are read again on every create, upgrade and
     * verification.
     */
    public DBManager(@NonNull ArrayList createCommands, @NonNull ArrayList upgradeCommands) {
        Log.d(TAG, "construct: " + DB_NAME);
        this.createCommands = createCommands;
        this.upgradeCommands = upgradeCommands;
    }

    /**
     * Posts a ToastRunnable to the main looper to run after 200 ms, so it can be called from the
     * thread doing an upgrade. Any Throwable from building the Handler or posting is swallowed.
     */
    public static void showStatusToast(@Nullable final String text) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ToastRunnable(text, (byte) 0), 200L);
        } catch (Throwable th) {
        }
    }

    /**
     * A set flag older than MAX_UPGRADE_MODE_TIME is removed and reported as false, so a flag
     * nobody cleared stops blocking schema work and closeAllConnections after ten minutes.
     * Example: flag set at time T and read at T + 11 minutes; T < now − 600,000, so both keys are
     * removed and false is returned.
     */
    public static boolean isUpgradeMode() {
        boolean result = SystemUtils.getBoolean2(KEY_IS_UPGRADE_MODE, false);
        if (result) {
            long upgradeModeTime = SystemUtils.getLong2(KEY_IS_UPGRADE_MODE_TIME);
            if (upgradeModeTime < (System.currentTimeMillis() - MAX_UPGRADE_MODE_TIME)) {
                Log.w(TAG, "isUpgradeMode too long, remove");
                setUpgradeMode(false);
                return false;
            }
            Log.w(TAG, "WARNING! is upgrade mode");
        }
        return result;
    }

    /**
     * Setting stores the flag and the current time together, because isUpgradeMode needs the time
     * for its timeout; clearing removes both keys rather than storing false.
     */
    public static void setUpgradeMode(boolean isUpgradeMode ) {
        if(isUpgradeMode) {
            SystemUtils.putBoolean2(KEY_IS_UPGRADE_MODE, true);
            SystemUtils.putLong2(System.currentTimeMillis(), KEY_IS_UPGRADE_MODE_TIME);
        }
        else {
            SystemUtils.remove2(KEY_IS_UPGRADE_MODE);
            SystemUtils.remove2(KEY_IS_UPGRADE_MODE_TIME);
        }
    }

    /**
     * Static synchronized, so reading and writing the last-sent time is one step across threads. A
     * milestone always goes to the crash service. Other errors go there only if the last send was
     * more than LOG_EVERY ago, and are otherwise only logged with Log.e. Example: last send four
     * days ago, not a milestone; 4 < 5 days, so only Log.e runs.
     */
    public static synchronized void logThrowable(@NonNull String where, @NonNull Throwable th, boolean logMilestone) {
        if(logMilestone || SystemUtils.getLong2(KEY_LAST_THROWABLE_SENT) < System.currentTimeMillis() - LOG_EVERY) {
            Log.exceptionLogAndSendToCrashService(TAG, where, th);
            SystemUtils.putLong2(System.currentTimeMillis(), KEY_LAST_THROWABLE_SENT);
        } else
            Log.e(TAG, where, th);
    }

    /**
     * Case-insensitive substring test of an SQLite error or check message. checkAndRepairDatabase
     * uses it to set the fatal half of its result. Null or empty gives false. Example: "database
     * disk image is malformed" contains "malformed", so true.
     */
    public static boolean isFatalCorruptionMessage(@Nullable String msg) {
        if (TextUtils.isEmpty(msg))
            return false;

        msg = msg.toLowerCase();

        boolean fatal =
                msg.contains("malformed") ||
                msg.contains("corrupt") ||
                msg.contains("not a database") ||
                msg.contains("code: 26") ||
                msg.contains("sqlite_notadb") ||
                msg.contains("cantopen") ||
                msg.contains("unable to open") ||
                msg.contains("invalid page number") ||
                msg.contains("failed to read ptrmap") ||
                msg.contains("rowid out of order") || //btree page corrupted
                msg.contains("never used");

        if (fatal) {
            Log.e(TAG, "isFatalCorruptionMessage: TRUE");
            return true;
        }

        Log.d(TAG, "isFatalCorruptionMessage: false");
        return false;
    }

    /**
     * Writes DB_VERSION_TARGET into the file header. Failures are only logged, so callers cannot
     * tell whether the version was stored.
     */
    public static void setDatabaseVersion(@NonNull SQLiteConnection conn) {
        try (SQLiteStatement stmt = conn.prepare("PRAGMA user_version = " + DB_VERSION_TARGET + ";")) {
            stmt.step();
            Log.d(TAG, "setDatabaseVersion: " + DB_VERSION_TARGET);
        } catch (Throwable th) {
            logThrowable("setDatabaseVersion", th, false);
        }
    }

    public static int getDatabaseVersion(@NonNull SQLiteConnection conn) {
        int version = 0;
        try (SQLiteStatement stmt = conn.prepare("PRAGMA user_version;")) {
            if (stmt.step())
                version = (int) stmt.getLong(0);
        } catch (Throwable th) {
            logThrowable("getDatabaseVersion", th,false);
        }
        return version;
    }

    /**
     * True when the first word of a table-body piece is a table-constraint keyword, so pieces like
     * PRIMARY KEY(a, b) or UNIQUE(title) are not taken as column names. The test is
     * case-insensitive, and empty input gives false.
     */
    public static boolean isSqlConstraintKeyword(@Nullable String fieldName) {
        if (TextUtils.isEmpty(fieldName))
            return false;

        fieldName = fieldName.toUpperCase();
        return fieldName.equals("CONSTRAINT") ||
                fieldName.equals("PRIMARY") ||
                fieldName.equals("FOREIGN") ||
                fieldName.equals("CHECK") ||
                fieldName.equals("UNIQUE");
    }

    /**
     * A name starting with no_backup/ or no_backup\ loses those 10 characters and is placed in the
     * no-backup directory without an existence check; e.g. no_backup/cache.db becomes cache.db
     * there. Other names prefer an existing file in the databases directory, then an existing one
     * in the no-backup directory. Failing both, the databases-directory path is returned even
     * though the file does not exist. A null name or no AppBase instance gives null.
     */
    @Nullable
    public static File resolveDatabaseFile(@Nullable String dbName) {
    //Resolves default, no_backup or custom db
        if (dbName == null || AppBase.instance == null)
            return null;

        if (dbName.startsWith("no_backup/") ||
                dbName.startsWith("no_backup\\")) {
            String actualName = dbName.substring(10);
            return new File(AppBase.instance.getNoBackupFilesDir(), actualName);
        }

        File file = AppBase.instance.getDatabasePath(dbName);

        if (file != null && file.exists())
            return file;

        File noBackupDir = AppBase.instance.getNoBackupFilesDir();

        if (noBackupDir != null) {
            File noBkFile = new File(noBackupDir, dbName);

            if (noBkFile.exists())
                return noBkFile;
        }

        return file;
    }

    /**
     * Splits only on commas outside parentheses, tracking depth by counting ( and ); quotes are
     * not tracked. Pieces are trimmed and empty ones dropped. Example: a INTEGER, b TEXT DEFAULT
     * (1,2), UNIQUE(a,b) gives [a INTEGER, b TEXT DEFAULT (1,2), UNIQUE(a,b)].
     */
    public static ArrayList splitTopLevelCommas(String content) {
        ArrayList results = new ArrayList();
        StringBuilder current = new StringBuilder();
        int depth = 0;

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '(') {
                depth++;
                current.append(c);
            } else if (c == ')') {
                depth--;
                current.append(c);
            } else if (c == ',' && depth == 0) {
                String token = current.toString().trim();
                if (!token.isEmpty()) results.add(token);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }

        // The text after the last top-level comma has no comma to flush it, so it is added here.
        String last = current.toString().trim();
        if (!last.isEmpty()) results.add(last);
        return results;
    }

    /**
     * Each top-level piece of a CREATE TABLE body loses a trailing semicolon and keeps only its
     * first word, without double quotes, backticks or square brackets. Constraint pieces are then
     * dropped. Example: "_id" INTEGER PRIMARY KEY, title TEXT, UNIQUE(title) gives [_id, title].
     */
    public static ArrayList parseColumnNames(@NonNull String columnsDef) {
        ArrayList rawColumns = splitTopLevelCommas(columnsDef);
        ArrayList newCols = new ArrayList();
        for (Object obj : rawColumns) {
            String colDef = ((String) obj).trim();
            if (colDef.endsWith(";")) colDef = colDef.substring(0, colDef.length() - 1).trim();
            if (colDef.isEmpty()) continue;
            // The piece is trimmed and not empty, so the first word here is never empty.
            String cleanColName = colDef.split("\\s+")[0];
            cleanColName = cleanColName.replace("\"", "").replace("`", "")
                    .replace("[", "").replace("]", "").trim();
            if (!isSqlConstraintKeyword(cleanColName)) newCols.add(cleanColName);
        }
        return newCols;
    }

    /**
     * Reads the table name from the text before the first parenthesis. The keyword prefixes are
     * matched case-insensitively and cut by length: 12 characters for CREATE TABLE and 13 for IF
     * NOT EXISTS. Quote and bracket characters are then removed, and only the first remaining word
     * is kept. Example: CREATE TABLE IF NOT EXISTS `pkg` ( gives pkg. Returns null when nothing is
     * left.
     */
    public static String extractTableName(int openParenIndex, @NonNull String command) {
        String tableNamePart = command.substring(0, openParenIndex).trim();
        if (tableNamePart.toUpperCase().startsWith("CREATE TABLE")) {
            tableNamePart = tableNamePart.substring(12).trim();
            if (tableNamePart.toUpperCase().startsWith("IF NOT EXISTS"))
                tableNamePart = tableNamePart.substring(13).trim();
        }
        tableNamePart = tableNamePart.replace("\"", "").replace("`", "").replace("[", "").replace("]", "").trim();
        if (tableNamePart.contains(" "))
            tableNamePart = tableNamePart.split("\\s+")[0];
        if (TextUtils.isEmpty(tableNamePart))
            return null;
        return tableNamePart;
    }

    /**
     * Every table named by a CREATE TABLE entry must exist and hold every parsed column. Other
     * statement kinds and entries without a valid parenthesis pair are ignored. Returns false at
     * the first table or column not found, and true when there is nothing to check. Extra columns
     * or tables in the file do not matter.
     */
    public final boolean verifyRequiredColumnsExist(@NonNull SQLiteConnection db) {
        if (createCommands.isEmpty())
            return true;

        ArrayList dbTableNames = getUserTableNames(db);

        for (Object obj : createCommands) {
            String command = (String) obj;
            if (TextUtils.isEmpty(command))
                continue;

            command = command.trim();
            String cmdUpperCase = command.toUpperCase();

            if (cmdUpperCase.startsWith("CREATE TABLE")) {
                int openParenIndex = command.indexOf('(');
                int closeParenIndex = command.lastIndexOf(')');
                // Both parentheses are needed, the closing one after the opening one; lastIndexOf
                // keeps nested parentheses such as DEFAULT (0) inside the body.
                if (openParenIndex == -1 || closeParenIndex == -1 || closeParenIndex <= openParenIndex)
                    continue;

                String tableName = extractTableName(openParenIndex, command);
                if (tableName == null)
                    continue;

                // Compared with exact case, between names from sqlite_master and names parsed from
                // the statement.
                if (!dbTableNames.contains(tableName)) {
                    Log.w(TAG, "verifyRequiredColumnsExist: missing table " + tableName);
                    return false;
                }

                ArrayList dbColumnNames = getTableColumnNames(db, tableName);
                String columnsDef = command.substring(openParenIndex + 1, closeParenIndex).trim();
                ArrayList newCols = parseColumnNames(columnsDef);

                for (Object obj1 : newCols) {
                    String columnName = (String) obj1;
                    if (!dbColumnNames.contains(columnName)) {
                        Log.w(TAG, "verifyRequiredColumnsExist: missing column [" + tableName + "." + columnName + "]");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds the main file chosen by resolveDatabaseFile and each existing sidecar, logging every
     * size. Any Throwable is logged and the total so far is returned, so 0 means no file or an
     * error before the first size. vacuumIfNeededCheckpoint and handleUpgrade also call it only to
     * log the new size.
     */
    public final long getDatabaseTotalSize() {
        long totalSize = 0;
        try {
            File file = resolveDatabaseFile(DB_NAME);
            if (file != null) {
                if (file.exists()) {
                    totalSize = file.length();
                    Log.d(TAG, "getDatabaseTotalSize: " + file.getName() + ", " +
                            SystemUtils.formatFileSize(file.length()));
                }

                String path = file.getAbsolutePath();
                for (String suffix : SIDECAR_SUFFIXES) {
                    File f = new File(path + suffix);
                    if (f.exists()) {
                        totalSize += f.length();
                        Log.d(TAG, "getDatabaseTotalSize: " + f.getName() + ", " +
                                SystemUtils.formatFileSize(f.length()));
                    }
                }
            }
            Log.d(TAG, "getDatabaseTotalSize [" + DB_NAME + "]: " + SystemUtils.formatFileSize(totalSize));
        } catch (Throwable t) {
            logThrowable("getDatabaseTotalSize: " + DB_NAME, t,false);
        }
        return totalSize;
    }

    /**
     * A TRUNCATE checkpoint copies the WAL into the database and empties the WAL file. The first
     * result column is the busy flag: 0 gives DONE, anything else gives BUSY. No row or an error
     * gives FAILED.
     */
    public static int checkpointAndTruncateWal(@NonNull SQLiteConnection conn) {
        Log.d(TAG, "checkpointAndTruncateWAL");
        try (SQLiteStatement statement = conn.prepare("PRAGMA wal_checkpoint(TRUNCATE);")) {
            if (statement.step()) {
                long busy = statement.getLong(0);
                if (busy == 0) {
                    Log.d(TAG, "checkpointAndTruncateWAL: SUCCESS, CLEARED");
                    return MaintenanceResult.DONE; //success, WAL cleared
                } else {
                    Log.w(TAG, "checkpointAndTruncateWAL: busy, status: " + busy);
                    return MaintenanceResult.BUSY; //busy
                }
            }
        } catch (Throwable th) {
            logThrowable("checkpointAndTruncateWAL", th,false);
        }
        return MaintenanceResult.FAILED;
    }

    /**
     * The name is the second result column (index 1) of table_info. The table name is wrapped in
     * double quotes with inner quotes doubled, so names with spaces or quotes still parse. A table
     * that does not exist returns no rows, and an error gives a logged empty list, so callers
     * cannot tell the two apart.
     */
    public static ArrayList getTableColumnNames(SQLiteConnection conn, String tableName) {
        String sql = "PRAGMA table_info(\"" + tableName.replace("\"", "\"\"") + "\");";
        Log.d(TAG, "getTableColumnNames [" + tableName + "]: " + sql);
        ArrayList columnNames = new ArrayList();
        try (SQLiteStatement stmt = conn.prepare(sql)) {
            while (stmt.step()) {
                String name = stmt.getText(1);
                if (!TextUtils.isEmpty(name))
                    columnNames.add(name);
            }
        } catch (Throwable th) {
            logThrowable("getTableColumnNames [" + tableName + "]", th,false);
        }
        return columnNames;
    }

    /**
     * Only rows of type table are read, so views and indexes never appear. Names with an ignored
     * prefix and empty names are left out. An error is logged and the names read so far are
     * returned.
     */
    public static ArrayList getUserTableNames(SQLiteConnection conn) {
        String sql = "SELECT name FROM sqlite_master WHERE type='table';";
        Log.d(TAG, "getDBTableNames: " + sql);
        ArrayList names = new ArrayList();
        try (SQLiteStatement statement = conn.prepare(sql)) {
            while (statement.step()) {
                String name = statement.getText(0);
                boolean include = true;

                for (String system : IGNORED_TABLE_PREFIXES) {
                    if (!TextUtils.isEmpty(name) && name.startsWith(system)) {
                        include = false;
                        break;
                    }
                }

                if (include && !TextUtils.isEmpty(name))
                    names.add(name);
            }
        } catch (Throwable th) {
            logThrowable("getDBTableNames", th,false);
        }
        return names;
    }

    /**
     * Copies all tables inside one BEGIN IMMEDIATE transaction. A table whose schema cannot be read
     * is logged and skipped, but a failed create or copy of a backup table rolls everything back
     * and gives false. Otherwise the result is true if COMMIT succeeds. An empty list gives false.
     */
    public static boolean copyTablesToBackup(@NonNull SQLiteConnection conn, @NonNull ArrayList tableNames) {
        Log.d(TAG, "copyTablesToBackup, tables: " + tableNames);
        if (tableNames.isEmpty())
            return false;

        boolean rollbackNeeded = false;
        int backupedTables = 0;
        boolean copyFailed = false;
        Throwable commitError = null;

        try {
            // executeRawSQL returns errors instead of throwing, so a failed BEGIN is not noticed
            // here; rollbackNeeded is set either way and only a successful COMMIT clears it.
            executeRawSQL(conn, "BEGIN IMMEDIATE;");
            rollbackNeeded = true;

            for (Object obj : tableNames) {
                String originalTable = (String) obj;

                // Reads the CREATE statement of the table as stored in sqlite_master, so the
                // backup gets the same columns, types and constraints.
                String sql = "SELECT sql FROM sqlite_master WHERE name='" + originalTable + "'";
                Log.d(TAG, "copyTablesToBackup: " + sql);

                //errors of a single table are logged, the others go on
                try {
                    String schema = null;

                    //get SQL schema for original table
                    try (SQLiteStatement statement = conn.prepare(sql)) {
                        if (statement.step())
                            schema = statement.getText(0);
                    }

                    if (TextUtils.isEmpty(schema))
                        continue;

                    //create backup table with original schema
                    int openParen = schema.indexOf("(");
                    // Example: table pkg gets the copy dbhelper_backup_pkg, and the prefix keeps
                    // that copy out of getUserTableNames.
                    String backupTable = "dbhelper_backup_" + originalTable;

                    //DROP first to clean up
                    executeRawSQL(conn, "DROP TABLE IF EXISTS " + backupTable + ";");

                    //Now use CREATE (without IF NOT EXISTS) - table does not exist anymore
                    sql = schema.substring(0, openParen).replace(originalTable, backupTable) + schema.substring(openParen);
                    // The name is replaced only in the text before the first parenthesis, so
                    // column definitions stay untouched. Example: CREATE TABLE pkg (_id INTEGER)
                    // becomes CREATE TABLE dbhelper_backup_pkg (_id INTEGER).
                    Throwable copyError = executeRawSQL(conn, sql);

                    //copy data from original to backup
                    sql = "INSERT INTO " + backupTable + " SELECT * FROM " + originalTable;
                    // SELECT * matches columns by position, which works because the copy was
                    // created from the same schema text. The insert is skipped when the create
                    // already failed.
                    if (copyError == null)
                        copyError = executeRawSQL(conn, sql);
                    // The returned error is rethrown so it reaches the catch below. copyFailed
                    // survives that catch and makes the whole transaction roll back after the
                    // loop.
                    if (copyError != null) {
                        copyFailed = true;
                        throw copyError;
                    }

                    // Counted only for the log line; the result does not depend on it.
                    backupedTables++;
                } catch (Throwable t) {
                    logThrowable("copyTablesToBackup [" + originalTable + "]", t,false);
                }
            }

            // Thrown after the loop, so every table is still attempted and logged. The outer catch
            // then leaves rollbackNeeded true.
            if (copyFailed)
                throw new Exception("backup table copy failed");

            commitError = executeRawSQL(conn, "COMMIT;");
            // A failed COMMIT leaves the transaction open, so rollbackNeeded stays true and
            // ROLLBACK runs below.
            rollbackNeeded = commitError != null;
        } catch (Throwable t) {
            logThrowable("copyTablesToBackup, transaction", t,false);
        }

        if (!rollbackNeeded) {
            Log.d(TAG, "copyTablesToBackup, backuped tables: " + backupedTables);
            return true;
        }

        if(commitError != null)
            logThrowable("copyTablesToBackup, commit failed", commitError,false);
        try { //try rollback
            // ROLLBACK also runs when BEGIN itself failed; its error is then only logged.
            executeRawSQL(conn, "ROLLBACK;");
        } catch (Throwable t) {
            logThrowable("copyTablesToBackup, rollback", t,false);
        }
        return false;
    }

    //reverse operation for copyTablesToBackup - restores data from backup tables to original tables
    public static boolean restoreTablesData(@NonNull SQLiteConnection conn, @NonNull ArrayList tableNames) {
        // Everything runs in one BEGIN IMMEDIATE transaction. For each name, rows of the
        // dbhelper_backup_ table are copied into the current table over the columns both share,
        // and the copy is dropped. A table that fails is logged and keeps its copy while the
        // others still commit. The result is true unless COMMIT fails or the transaction step
        // throws. An empty list gives false.
        Log.d(TAG, "restoreTablesData, tables: " + tableNames);
        if(tableNames.isEmpty())
            return false;

        // Read once, before the transaction and after upgradeCommands have reshaped the schema; it
        // decides which tables still exist.
        ArrayList tablesUserNames = getUserTableNames(conn);
        boolean rollbackNeeded = false;
        int restoredTables = 0;
        Throwable commitError = null;

        try {
            executeRawSQL(conn, "BEGIN IMMEDIATE;");
            rollbackNeeded = true;

            for (Object obj : tableNames) {
                String originalTable = (String) obj;
                String backupTable = "dbhelper_backup_" + originalTable;

                //table is gone in the new schema
                if (!tablesUserNames.contains(originalTable)) {
                    // The table no longer exists after the upgrade, so its saved rows have nowhere
                    // to go and the copy is dropped.
                    Log.d(TAG, "restoreTablesData [" + originalTable + "], " +
                            "old table: " + backupTable +
                            " - should not exist, drop");
                    executeRawSQL(conn, "DROP TABLE IF EXISTS " + backupTable);
                    continue;
                }

                ArrayList backupColumnNames = getTableColumnNames(conn, backupTable);
                ArrayList originalColumnNames = getTableColumnNames(conn, originalTable);
                // Common columns keep the backup's order and are matched by name, not position.
                // Example: backup (_id, title, old) and current (_id, title, pkg) give (_id,
                // title), with INSERT OR IGNORE INTO t (_id, title) VALUES (?, ?).
                ArrayList commonColumnNames = new ArrayList(backupColumnNames);
                commonColumnNames.retainAll(originalColumnNames);

                //no common columns, drop backup table
                if (commonColumnNames.isEmpty()) {
                    Log.d(TAG, "restoreTablesData [" + originalTable + "], " +
                            "old table: " + backupTable +
                            " - no common columns, drop");
                    executeRawSQL(conn, "DROP TABLE IF EXISTS " + backupTable);
                    continue;
                }

                String commonCols = TextUtils.join(", ", commonColumnNames);
                // OR IGNORE skips a row that clashes with a unique or primary key already present,
                // instead of failing the table.
                String insertSql = "INSERT OR IGNORE INTO " + originalTable + " (" + commonCols + ") " +
                        "VALUES (" + TextUtils.join(", ", Collections.nCopies(commonColumnNames.size(), "?")) + ");";
                String selectSql = "SELECT " + commonCols + " FROM " + backupTable + ";";

                Log.d(TAG, "restoreTablesData [" + originalTable + "]: " + selectSql);
                Log.d(TAG, "restoreTablesData [" + originalTable + "]: " + insertSql);

                try {
                    long insertedRows = 0;
                    try (SQLiteStatement insertStmt = conn.prepare(insertSql);
                         SQLiteStatement selectStmt = conn.prepare(selectSql)) {
                        while (selectStmt.step()) {
                            // Each row starts from empty bindings. Every column is then bound at
                            // index i + 1, because SQLite parameters count from 1.
                            insertStmt.clearBindings();
                            for (int i = 0; i < commonColumnNames.size(); i++) {
                                // Each value is bound with the type SQLite reports for it in this
                                // row, since a column may hold different types from row to row.
                                // Text and unknown codes use the default branch, where an empty or
                                // null string is bound as NULL.
                                int colType = selectStmt.getColumnType(i);
                                int index = i + 1;
                                //SQLite data types: 1 integer, 2 float, 3 text, 4 blob, 5 null
                                switch (colType) {
                                    case 1:
                                        insertStmt.bindLong(index, selectStmt.getLong(i)); break;
                                    case 2:
                                        insertStmt.bindDouble(index, selectStmt.getDouble(i)); break;
                                    case 4:
                                        byte[] blob = selectStmt.getBlob(i);
                                        if (blob != null)
                                            insertStmt.bindBlob(index, blob);
                                        else
                                            insertStmt.bindNull(index);
                                        break;
                                    case 5:
                                        insertStmt.bindNull(index); break;
                                    default:
                                        String text = selectStmt.getText(i);
                                        if(!TextUtils.isEmpty(text))
                                            insertStmt.bindText(index, text);
                                        else
                                            insertStmt.bindNull(index);
                                        break;
                                }
                            }
                            // A row whose insert throws is logged and skipped, and the
                            // remaining rows of this table are still copied.
                            try {
                                insertStmt.step();
                            } catch (Throwable t) {
                                logThrowable("restoreTablesData [" + originalTable + "] row", t, false);
                                try {
                                    insertStmt.reset();
                                } catch (Throwable ignored) {}
                                continue;
                            }
                            // The statement must be reset before it can run again for the next
                            // row; skipped rows reset in their own catch.
                            insertStmt.reset();
                            insertedRows++;
                        }
                    }
                    Log.d(TAG, "restoreTablesData [" + originalTable + "], " +
                            "inserted rows: " + insertedRows);

                    // After restoring data, drop backup table
                    executeRawSQL(conn, "DROP TABLE IF EXISTS " + backupTable);
                    restoredTables++;
                } catch (Throwable t) {
                    logThrowable("restoreTablesData [" + originalTable + "] failed", t,false);
                }
            } //for

            // Committed even when some tables failed, so the tables that were restored keep their
            // rows.
            commitError = executeRawSQL(conn, "COMMIT;");
            rollbackNeeded = commitError != null;
        } catch (Throwable th) {
            logThrowable("restoreTablesData, transaction failed", th,false);
        }

        if (!rollbackNeeded) {
            Log.d(TAG, "restoreTablesData, restored tables: " + restoredTables);
            return true;
        }

        if(commitError != null)
            logThrowable("restoreTablesData, commit failed", commitError,false);
        try { //try rollback
            executeRawSQL(conn, "ROLLBACK;");
        } catch (Throwable t) {
            logThrowable("restoreTablesData, rollback failed", t,false);
        }
        return false;
    }

    /**
     * Drops the dbhelper_backup_ copy of each current user table; the copies themselves are hidden
     * by getUserTableNames. A copy whose table no longer exists is not reached. While upgrade mode
     * is set nothing is dropped.
     */
    public static void removeBackupTables(@NonNull SQLiteConnection conn) {
        Log.d(TAG, "removeBackupTables");
        //If we've already marked the database for an upgrade, avoid dropping tables
        if (!isUpgradeMode()) {
            ArrayList tableNames = getUserTableNames(conn);
            if (!tableNames.isEmpty()) {
                for (Object obj : tableNames) {
                    String originalTable = (String) obj;
                    String backupTable = "dbhelper_backup_" + originalTable;
                    executeRawSQL(conn, "DROP TABLE IF EXISTS " + backupTable + ";");
                }
            }
        }
    }

    /**
     * Prepares the statement, steps it once and closes it. Returns the caught Throwable, or null,
     * and never throws. Only the first result row is stepped, so statements run for their effect,
     * not their rows. Each error is also passed to logThrowable.
     */
    public static Throwable executeRawSQL(@NonNull SQLiteConnection conn, @NonNull String sql) {
        Log.d(TAG, "executeRawSQL: " + sql);
        Throwable th = null;
        try (SQLiteStatement statement = conn.prepare(sql)) {
            statement.step();
        } catch (Throwable e) {
            th = e;
            logThrowable("executeRawSQL", e,false);
        }
        return th;
    }

    /**
     * Requires free internal space of 2.1 × database size + 100 MB. Example: 200 MB of files need
     * 420 + 100 = 520 MB free. The array holds size, free and required bytes. A size of 0 always
     * passes. An error gives true with a null array, so the array may be null when first is true.
     */
    public final Pair<Boolean, long[]> isSafeSpaceForUpgrade() {
        try {
            long dbSize = getDatabaseTotalSize();
            long freeBytes = SystemUtils.getInternalFreeSpace();

            long needed = (long) (dbSize * 2.1) + (100L * 1024 * 1024);
            Log.d(TAG, "isSafeSpaceForUpgrade, DB size: " + SystemUtils.formatFileSize(dbSize) +
                    ", free: " + SystemUtils.formatFileSize(freeBytes) +
                    ", required: " + SystemUtils.formatFileSize(needed));

            long[] sizes = {dbSize, freeBytes, needed};
            if (dbSize > 0 && freeBytes < needed) {
                Log.e(TAG,"isSafeSpaceForUpgrade: NOT ENOUGH!");
                return new Pair<>(false, sizes);
            }
            return new Pair<>(true, sizes);
        } catch (Throwable t) {
            Log.e(TAG, "isSafeSpaceForUpgrade", t);
            return new Pair<>(true, null);
        }
    }

    /**
     * SQLiteDatabase.deleteDatabase removes the file together with its journal, WAL and SHM files.
     * If it reports nothing deleted, a plain delete is tried. Then each SIDECAR_SUFFIXES file,
     * including -lock and -wipecheck, is deleted if present. A null file is only logged, and
     * errors are logged, not thrown.
     */
    public static void deleteFileAndSidecars(@Nullable File file) {
        if(file == null) {
            Log.e(TAG,"deleteFileAndSidecars, null file");
            return;
        }

        try {
            String path = file.getPath();

            //clean WAL/SHM files through the SDK
            if(SQLiteDatabase.deleteDatabase(file))
                Log.d(TAG, "deleteFileAndSidecars, deleted via SQLiteDatabase: " + path);
            else if(file.exists()) {
                if(file.delete())
                    Log.d(TAG, "deleteFileAndSidecars, deleted: " + path);
            }

            //extra insurance against ghost files
            for (String suffix : SIDECAR_SUFFIXES) { //clean up any stragglers sidecars
                if(new File(path + suffix).delete())
                    Log.d(TAG, "deleteFileAndSidecars, deleted: " + path + suffix);
            }
        } catch (Throwable t) {
            logThrowable("deleteFileAndSidecars", t,false);
        }
    }

    /**
     * Reads what it can from the current file into default.db_recovered.db, then swaps the files.
     * Returns true only when the recovered file is in place, and reports progress strings to the
     * optional callback. Synchronized on this manager, so it cannot run alongside
     * checkAndRepairDatabase, closeAllConnections or another recovery.
     */
    public final synchronized boolean recoverDatabase(@Nullable SettingsCallback callback) {
        Log.v(TAG,"recoverDatabase");

        // Drops every hold this thread has on DB_LOCK, so holds left by the caller do not outlive
        // this call and keep other threads waiting.
        while(DB_LOCK.isHeldByCurrentThread() && DB_LOCK.getHoldCount() > 0)
            DB_LOCK.unlock();

        // Order matters. closeAllConnections returns at once while upgrade mode is set, so the
        // flag is cleared first. Setting it again afterwards keeps connections opened below from
        // running create or upgrade on the damaged file.
        setUpgradeMode(false); //clear stale value in case of previous hang
        closeAllConnections();
        setUpgradeMode(true);

        try (LockGuard lockGuard = new LockGuard(DB_LOCK)) {
            File corruptedDbFile = AppBase.instance.getDatabasePath(DB_NAME);
            // Both work files sit in the databases directory next to the main file.
            File recoveredDbFile = new File(corruptedDbFile.getParent(), DB_NAME + "_recovered.db");
            File backupCorruptedFile = new File(corruptedDbFile.getParent(), DB_NAME + "_corrupt_bak.db");

            //finish or roll back a swap left over from a previous run
            boolean dbExists = corruptedDbFile.exists();
            // A run that stopped between the renames of the swap at the end leaves the main file
            // absent or empty while one work file is still full. A recovered file is moved in to
            // finish the swap. Otherwise a backup is moved back.
            if ((!dbExists || corruptedDbFile.length() == 0) &&
                    recoveredDbFile.exists() && recoveredDbFile.length() > 0) {
                Log.w(TAG, "recoverDatabase, completing leftover swap from previous run");
                recoveredDbFile.renameTo(corruptedDbFile);
            } else if ((!corruptedDbFile.exists() || corruptedDbFile.length() == 0) &&
                    backupCorruptedFile.exists() && backupCorruptedFile.length() > 0) {
                Log.w(TAG, "recoverDatabase, restoring leftover corrupt backup");
                backupCorruptedFile.renameTo(corruptedDbFile);
            }

            // With nothing to read, leftover work files are removed and false is returned; the
            // milestone flag sends this to the crash service.
            if (!corruptedDbFile.exists() || corruptedDbFile.length() == 0) {
                logThrowable("recoverDatabase", new Exception("DB File does not exist or empty"), true);
                deleteFileAndSidecars(recoveredDbFile);
                deleteFileAndSidecars(backupCorruptedFile);
                return false;
            }

            // The recovered file starts empty, so stale rows from an earlier attempt cannot mix
            // in.
            deleteFileAndSidecars(recoveredDbFile);

            //clean WAL/SHM files
            try {
                // Companion files of the damaged database are removed before it is opened, so the
                // old connection reads only the main file; changes held only in the WAL are not
                // copied.
                String path = corruptedDbFile.getPath();
                for (String suffix : SIDECAR_SUFFIXES) {
                    new File(path + suffix).delete();
                }
            } catch (Throwable ignored2) {
            }

            //open the old (potentially corrupt) database as source
            SQLiteConnection oldConn;
            try {
                // Opened while upgrade mode is set, so configureConnection skips schema work on
                // it. If opening throws, no rows are copied and the new file gets only the fresh
                // schema.
                oldConn = createConnection();
            } catch (Throwable ignore) {
                Log.w(TAG, "recoverDatabase, cannot open corrupt connection, proceeding with fresh DB: " + ignore);
                oldConn = null;
            }

            SQLiteDriver driver;
            try {
                // The bundled driver is preferred; the platform driver is used when the bundled
                // one cannot be constructed.
                driver = new BundledSQLiteDriver();
            } catch (Throwable ignore) {
                driver = new AndroidSQLiteDriver();
            }

            SQLiteConnection newConn;
            try {
                newConn = driver.open(recoveredDbFile.getAbsolutePath());
            } catch (Throwable openError) {
                if (oldConn != null) {
                    try {
                        oldConn.close();
                    } catch (Throwable ignored6) {
                    }
                }
                // Rethrown to the outer catch, which logs a milestone and returns false; the
                // finally still clears upgrade mode.
                throw openError;
            }
            if (newConn != null) {
                // Runs every create statement and writes the target version before any rows
                // arrive, so copied rows land in the current schema.
                setupDatabase(newConn);
                //handleCreate clears upgrade mode, set it again for the copy
                setUpgradeMode(true);

                long recoveredRows = 0;
                if (oldConn != null) {
                    try {
                        //for each table, copy all rows from old corrupt DB to new one
                        ArrayList tables = getUserTableNames(oldConn);
                        for (Object obj : tables) {
                            String table = (String) obj;
                            ArrayList oldCols = getTableColumnNames(oldConn, table);
                            ArrayList newCols = getTableColumnNames(newConn, table);

                            // Column lists are read from each file; a table absent from either
                            // file gives an empty list and is skipped.
                            if (oldCols.isEmpty() || newCols.isEmpty())
                                continue;

                            ArrayList commonCols = new ArrayList(oldCols);
                            commonCols.retainAll(newCols); //only copy columns that exist in both

                            if (commonCols.isEmpty())
                                continue;

                            // A table with an _id column is read in keyset pages, so one damaged
                            // region costs one page. Without _id, the whole table is read in one
                            // query, and a read error loses all of it.
                            boolean hasId = commonCols.contains("_id");
                            String colList = TextUtils.join(", ", commonCols);
                            StringBuilder sb = new StringBuilder();
                            // OR REPLACE lets a row that arrives twice overwrite its earlier copy
                            // instead of failing.
                            sb.append("INSERT OR REPLACE INTO ").append(table).append(" (").append(colList).append(") VALUES (");
                            for (int i = 0; i < commonCols.size(); i++) {
                                if (i > 0) sb.append(", ");
                                sb.append("?");
                            }
                            sb.append(");");

                            // Highest _id in the old table, the stop mark for paging. It stays -1
                            // when the table is empty, the value is NULL or the query fails.
                            long maxId = -1;
                            if(hasId) {
                                try (SQLiteStatement maxStatement = oldConn.prepare("SELECT MAX(_id) FROM " + table + ";")) {
                                    maxId = maxStatement.step() && !maxStatement.isNull(0) ? maxStatement.getLong(0) : -1;
                                } catch (Throwable errCur) {
                                    //maxId stays unknown, the batch loop ends on error count
                                }
                            }

                            long rows = 0, lastId = -1;
                            int batchErrors = 0;
                            boolean tableDone = false;
                            // Paging stops when lastId reaches maxId, or when maxId is unknown and
                            // 300 reads in a row have failed. It also stops when a read returns no
                            // rows, and, without _id, after the single read.
                            while (!tableDone) {
                                if (hasId) {
                                    if (maxId > 0) {
                                        if (lastId >= maxId)
                                            break;
                                    } else if (batchErrors >= 300) {
                                        Log.e(TAG, "recoverDatabase, maxId unknown and 300 consecutive errors in " +
                                                table + ", ending table recovery");
                                        break;
                                    }
                                }

                                ArrayList batch = new ArrayList();
                                String sql;
                                // Example with BatchMode.SIZE 25 and lastId 100: SELECT cols FROM
                                // t WHERE _id > 100 ORDER BY _id ASC LIMIT 25.
                                if (hasId)
                                    sql = "SELECT " + colList + " FROM " + table + " WHERE _id > " + lastId +
                                            " ORDER BY _id ASC LIMIT " + BatchMode.SIZE + ";";
                                else
                                    sql = "SELECT " + colList + " FROM " + table + ";";

                                boolean readFailed = false;
                                // An error anywhere in the page throws away the rows already
                                // gathered for it; the page start then moves ahead instead of
                                // retrying.
                                try (SQLiteStatement readStmt = oldConn.prepare(sql)) {
                                    while (readStmt.step()) {
                                        ArrayList row = new ArrayList();
                                        for (int i = 0; i < commonCols.size(); i++) {
                                            // SQL NULL is kept as Java null and later bound with
                                            // bindNull.
                                            if (readStmt.isNull(i))
                                                row.add(null);
                                            else {
                                                try {
                                                    // Each non-null value is read by its stored type,
                                                    // with text as the second try. Integers, reals and
                                                    // blobs are bound with their own type on insert;
                                                    // anything else is bound as text.
                                                    int colType = readStmt.getColumnType(i);
                                                    if (colType == 1)
                                                        row.add(readStmt.getLong(i));
                                                    else if (colType == 2)
                                                        row.add(readStmt.getDouble(i));
                                                    else if (colType == 4)
                                                        row.add(readStmt.getBlob(i));
                                                    else
                                                        row.add(readStmt.getText(i));
                                                } catch(Throwable t) {
                                                    row.add(readStmt.getText(i));
                                                }
                                            }
                                        }
                                        batch.add(row);
                                    }
                                    if (!hasId)
                                        tableDone = true; //whole table read at once
                                } catch (Throwable ignore) {
                                    readFailed = true;
                                }

                                if (readFailed) {
                                    //corrupt page, table stub, etc, skip block
                                    batchErrors++;
                                    if (!hasId)
                                        break;

                                    // The skip widens as failures repeat: 5 ids for errors 1 to 4,
                                    // 50 up to 19, 500 up to 49, 5000 up to 99, then 50000.
                                    // Example from lastId 1000: errors 1 to 4 reach 1020, and
                                    // errors 5 and 6 reach 1070 and 1120.
                                    long skipStep;
                                    if (batchErrors < 5)
                                        skipStep = 5;
                                    else if (batchErrors < 20)
                                        skipStep = 50;
                                    else if (batchErrors < 50)
                                        skipStep = 500;
                                    else if (batchErrors < 100)
                                        skipStep = 5000;
                                    else
                                        skipStep = 50000;

                                    // Logged on the first failure and every 50th, so long damaged
                                    // stretches do not fill the log.
                                    if (batchErrors == 1 || batchErrors % 50 == 0)
                                        Log.w(TAG, "recoverDatabase, corrupt page in " + table +
                                                " near lastId " + lastId + " (consecutive errors: " + batchErrors + "), skipping +" + skipStep + "...");

                                    lastId += skipStep;
                                    continue;
                                }

                                // An empty page means no readable rows remain above lastId.
                                if (batch.isEmpty())
                                    break;

                                try {
                                    // Each page is written in one transaction on the new file. A
                                    // row whose prepare or step fails is logged, and the rest of
                                    // the page still goes in.
                                    executeRawSQL(newConn, "BEGIN IMMEDIATE;");

                                    for (Object o : batch) {
                                        List row = (List) o;
                                        // The insert is prepared again from the same text for each
                                        // row. Values are bound by their Java type, and anything
                                        // else is converted to text.
                                        try (SQLiteStatement insStmt = newConn.prepare(sb.toString())) {
                                            for (int i = 0; i < row.size(); i++) {
                                                Object val = row.get(i);
                                                if (val == null)
                                                    insStmt.bindNull(i + 1);
                                                else if (val instanceof byte[])
                                                    insStmt.bindBlob(i + 1, (byte[]) val);
                                                else if (val instanceof Long)
                                                    insStmt.bindLong(i + 1, (Long) val);
                                                else if (val instanceof Double)
                                                    insStmt.bindDouble(i + 1, (Double) val);
                                                else
                                                    insStmt.bindText(i + 1, String.valueOf(val));
                                            }
                                            insStmt.step();
                                            rows++;
                                        } catch (Throwable t2) {
                                            Log.e(TAG, "recoverDatabase, insert row failed in " + table, t2);
                                        }
                                        // lastId advances even when the insert failed, so a bad
                                        // row is not read again. The row's _id is converted by
                                        // SystemUtils.asLong, with lastId + 1 passed as its
                                        // fallback.
                                        if (hasId) {
                                            int idIndex = commonCols.indexOf("_id");
                                            if (idIndex >= 0 && idIndex < row.size()) {
                                                Object idVal = row.get(idIndex);
                                                if (idVal != null)
                                                    lastId = SystemUtils.asLong(idVal, lastId + 1);
                                                else // null _id, keep advancing so the next batch does not refetch the same rows
                                                    lastId++;
                                            }
                                        }
                                    }
                                    executeRawSQL(newConn, "COMMIT;");
                                } catch (Throwable t) {
                                    // Anything thrown while writing the page rolls the page back.
                                    executeRawSQL(newConn, "ROLLBACK;");
                                }

                                // recoveredRows counts rows read, including failed inserts, while
                                // rows counts only inserted ones. A good page also resets the
                                // error count, so later skips start small again.
                                recoveredRows += batch.size();
                                // The text is the table name and the running total over all tables
                                // so far, e.g. <table>:75 after three full pages.
                                if(callback != null)
                                    callback.onProgress(table + ":" + recoveredRows);
                                batchErrors = 0;
                            } //row loop

                            Log.v(TAG, "recoverDatabase: " + table + ", total: " + rows);
                        } //for user tables
                    } catch (Throwable t2) {
                        Log.e(TAG, "recoverDatabase, error reading rows from corrupt DB", t2);
                    } finally {
                        try {
                            // The old connection is closed whether copying finished or failed.
                            oldConn.close();
                        } catch (Throwable ignored3) {
                        }
                    }
                } //if oldConn

                // final maintenance on the new DB
                checkpointAndTruncateWal(newConn);
                // The WAL was truncated just before, so the recovered rows are in the main file
                // when it is closed and renamed.
                try {
                    newConn.close();
                } catch (Throwable ignored4) {
                }

                // Cleared before closeAllConnections, which does nothing while the flag is set.
                setUpgradeMode(false);

                //swap: rename corrupted to backup, rename recovered to corrupted
                closeAllConnections();
                // Swap: the old backup is removed and the damaged file becomes the backup.
                // Anything left at the main path, with its companions, is deleted. Then the
                // recovered file takes the main name.
                deleteFileAndSidecars(backupCorruptedFile);
                corruptedDbFile.renameTo(backupCorruptedFile);

                deleteFileAndSidecars(new File(corruptedDbFile.getPath()));
                boolean renamed = recoveredDbFile.renameTo(corruptedDbFile);
                // If the final rename fails, the damaged file is moved back, so a database file
                // stays at the main path.
                if (!renamed) {
                    backupCorruptedFile.renameTo(corruptedDbFile);
                    logThrowable("recoverDatabase", new Exception("Failed to move recovered file into place"), true);
                    return false;
                }
                // After a successful swap, both work files and their companions are removed.
                deleteFileAndSidecars(backupCorruptedFile);
                deleteFileAndSidecars(recoveredDbFile);

                Log.v(TAG, "recoverDatabase, SUCCESS! total rec rows: " + recoveredRows + ", renamed: " + renamed);

                // Stores a passed check, as checkAndRepairDatabase does after a good check.
                recordCheckResult(true);
                return true;
            } else {
                if(oldConn != null) {
                    try {
                        oldConn.close();
                    } catch (Throwable ignored5) {
                    }
                }
                logThrowable("recoverDatabase", new Exception("Failed to open recovered connection"), true);
                return false;
            }
        } catch (Throwable t) {
            logThrowable("recoverDatabase, FAILED", t, true);
        } finally {
            // Runs on every exit, including the early returns above.
            setUpgradeMode(false);
        }
        return false;
    }

    public final void releaseMemory() {
        Log.d(TAG, "releaseMemory");
        closeDeadThreadConnections();
        executeRawSQL(getConnectionForThread(), "PRAGMA shrink_memory;");
        try {
            int releasedBytes = SQLiteDatabase.releaseMemory();
            if (releasedBytes > 0)
                Log.d(TAG, "releaseMemory: " + SystemUtils.formatFileSize(releasedBytes));
        } catch (Throwable th) {
            Log.e(TAG, "releaseMemory", th);
        }
    }

    /**
     * Stores the outcome with the current time under the last-check keys; recoverDatabase and
     * checkAndRepairDatabase call it.
     */
    public static void recordCheckResult(boolean ok) {
        SystemUtils.putBoolean2(KEY_LAST_CHECK_IS_OK, ok);
        SystemUtils.putLong2(System.currentTimeMillis(), KEY_LAST_CHECK_TIME);
    }

    /**
     * Closes and removes each entry whose Thread is null or no longer alive. The isEmpty check
     * skips taking the monitor when there is nothing to do. Removal goes through the iterator, the
     * only allowed way to remove while iterating. An entry is removed even when its close throws.
     */
    public final void closeDeadThreadConnections() {
        if(connectionsByThread.isEmpty())
            return;

        synchronized (connectionsByThread) {
            Iterator<Map.Entry<Thread, SQLiteConnection>> iterator = connectionsByThread.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<Thread, SQLiteConnection> entry = iterator.next();
                Thread thread = entry.getKey();
                if(thread != null && thread.isAlive())
                    continue;
                SQLiteConnection conn = entry.getValue();
                if(conn != null) {
                    try {
                        conn.close();
                        Log.d(TAG, "closeDeadThreadConnections: "
                                + (thread != null ? thread.getName() : "null"));
                    }
                    catch (Throwable th) {
                        logThrowable("closeDeadThreadConnections", th,false);
                    }
                }
                iterator.remove();
            }
        }
    }

    /**
     * Free bytes are freelist_count × page_size, with 4096 used if page_size cannot be read. Below
     * 50 MB nothing runs. At 50 MB or more the bar rises to a tenth of the total file size.
     * Example: 60 MB free in an 800 MB file gives a bar of 80 MB, so NOT_NEEDED. In upgrade mode
     * it returns BUSY, and NO_SPACE when isSafeSpaceForUpgrade refuses.
     */
    public final int vacuumIfNeededCheckpoint(@NonNull SQLiteConnection conn) {
        if(isUpgradeMode())
            return MaintenanceResult.BUSY;

        long safeThreshold = 50 * 1024 * 1024;
        long wasted = 0;
        long pageSize = 4096;

        try (SQLiteStatement wcStmt = conn.prepare("PRAGMA freelist_count;")) {
            if (wcStmt.step())
                wasted = wcStmt.getLong(0);
        } catch (Throwable t) {
            logThrowable("getWastedBytes, freelist_count", t,false);
        }

        try (SQLiteStatement psStmt = conn.prepare("PRAGMA page_size;")) {
            if (psStmt.step())
                pageSize = psStmt.getLong(0);
        } catch (Throwable t) {
            logThrowable("getWastedBytes, page_size", t,false);
        }

        wasted *= pageSize;
        long threshold = safeThreshold;

        if(wasted >= threshold)
            threshold = Math.max(threshold, getDatabaseTotalSize() / 10); //at least 10%

        Log.d(TAG, "vacuumIfNeeded, wasted: " + SystemUtils.formatFileSize(wasted) + " (min: " + SystemUtils.formatFileSize(threshold) + ")");

        if (wasted < threshold)
            return MaintenanceResult.NOT_NEEDED;

        if(!isSafeSpaceForUpgrade().first) {
            logThrowable("vacuumIfNeeded", new Exception("Insufficient space for VACUUM"), false);
            return MaintenanceResult.NO_SPACE;
        }

        Log.d(TAG, "vacuumIfNeeded: " + SystemUtils.formatFileSize(wasted) + "...");
        // While VACUUM runs, upgrade mode keeps closeAllConnections and new connections' schema
        // work away; the finally clears it on every exit.
        setUpgradeMode(true);

        try (LockGuard lockGuard = new LockGuard(DB_LOCK)) {
            // VACUUM runs only after a complete checkpoint; a BUSY or FAILED checkpoint result is
            // returned as it is.
            int result = checkpointAndTruncateWal(conn);
            if (result == MaintenanceResult.DONE) {
                Throwable th = executeRawSQL(conn, "VACUUM;");

                if (th != null) {
                    logThrowable("vacuumIfNeeded", th, false);
                    return MaintenanceResult.FAILED;
                } else {
                    // In WAL mode VACUUM writes its pages through the WAL, so a second checkpoint
                    // empties it again. The size call only logs the new size.
                    checkpointAndTruncateWal(conn);
                    getDatabaseTotalSize();
                    return MaintenanceResult.DONE;
                }
            } else {
                // Only BUSY (4) or FAILED (5) can reach this branch, since the checkpoint gives no
                // other code besides DONE.
                Log.e(TAG, "vacuumIfNeeded: skipped, WAL checkpoint result: " +
                        (result == 1 ? "DONE" :
                                result == 2 ? "NOT_NEEDED" :
                                        result == 3 ? "NO_SPACE" :
                                                result == 4 ? "BUSY" :
                                                        result == 5 ? "FAILED" :
                                                                "null"));
                return result;
            }
        } catch (Throwable th) {
            logThrowable("vacuumIfNeeded", th,false);
            return MaintenanceResult.FAILED;
        } finally {
            setUpgradeMode(false);
        }
    }

    /**
     * Closes every cached connection and empties the map, holding both this manager's monitor and
     * the map's. Does nothing while upgrade mode is set, so callers that need the close must clear
     * the flag first, as recoverDatabase does. Each thread gets a new connection on its next
     * request.
     */
    public final synchronized void closeAllConnections() {
        //iterate all thread connections and close them, might be called from any thread
        Log.d(TAG, "closeAllConnections");

        if(isUpgradeMode())
            return;

        //close all existing connections
        synchronized (connectionsByThread) {
            for(Map.Entry<Thread, SQLiteConnection> entry : connectionsByThread.entrySet()) {
                try {
                    if(entry != null && entry.getValue() != null) {
                        entry.getValue().close();
                        Log.d(TAG, "closeAllConnections, thread: " +
                                entry.getKey().getName());
                    }
                } catch (Throwable th) {
                    logThrowable("closeAllConnections, thread: " + entry.getKey().getName(), th,false);
                }
            }
            connectionsByThread.clear();
        }
    }

    /**
     * Opens default.db in the databases directory with the bundled SQLite driver. If that fails,
     * it opens it through SQLiteDatabase.openOrCreateDatabase wrapped as an
     * AndroidSQLiteConnection. configureConnection runs either way and may create or upgrade the
     * schema. When both fail, a FailedDbConnection is returned instead of throwing.
     */
    public final SQLiteConnection createConnection() {
        Log.d(TAG, "createConnection");
        File dbFile = AppBase.instance.getDatabasePath(DB_NAME);
        SQLiteConnection connection = null;

        //compatibility strategy for read/write via JNI
        try {
            connection = new BundledSQLiteDriver().open(dbFile.getAbsolutePath());
            configureConnection(connection, "BundledSQLiteDriver");
            return connection;
        } catch (Throwable thPrimary) {
            Log.e(TAG, "createConnection, " +
                    "JNI BundledSQLiteDriver failed, fallback to AndroidSQLiteDriver", thPrimary);

            //android native fallback
            try {
                SQLiteDatabase fallbackDb = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), null);
                connection = new androidx.sqlite.driver.AndroidSQLiteConnection(
                        Objects.requireNonNull(fallbackDb));
                configureConnection(connection, "AndroidSQLiteDriver");
                return connection;
            } catch (Throwable thFallback) {
                logThrowable("createConnection, CRITICAL, both drivers failed", thFallback,false);
                return new FailedDbConnection();
            }
        }
    }

    public final void configureConnection(@NonNull SQLiteConnection conn, @NonNull String infoLine) {
        Log.d(TAG, "configureConnection: " + infoLine);
        try {
            // Waits up to 30,000 ms for another connection's lock before a statement fails as
            // busy.
            executeRawSQL(conn, "PRAGMA busy_timeout = 30000;");
            // Syncs to disk less often than FULL, a common pairing with WAL mode.
            executeRawSQL(conn, "PRAGMA synchronous = NORMAL;");
            try (LockGuard lockGuard = new LockGuard(DB_LOCK)) {
                // The journal-mode switch runs inside the LockGuard, apart from other connections
                // opening at the same time.
                executeRawSQL(conn, "PRAGMA journal_mode = WAL;");
            }

            int dbVer = getDatabaseVersion(conn);
            Log.d(TAG, "configureConnection, db ver current: " + dbVer +
                    ", target: " + DB_VERSION_TARGET);
            // The version is read first without the lock, then read again inside the LockGuard. A
            // thread arriving after another has finished the upgrade therefore sees the target
            // version and does nothing.
            if (!isUpgradeMode() && dbVer != DB_VERSION_TARGET) {
                try (LockGuard lockGuard = new LockGuard(DB_LOCK)) {
                    int currentVer = getDatabaseVersion(conn);
                    if (currentVer == 0)
                        setupDatabase(conn);
                    else if (currentVer < DB_VERSION_TARGET)
                        handleUpgrade(conn, currentVer);
                    else if (currentVer > DB_VERSION_TARGET) {
                        // A file newer than this code expects also goes through handleUpgrade,
                        // which writes the lower target version if it succeeds.
                        Log.d(TAG, "handleDowngrade (" + currentVer + " => " + DB_VERSION_TARGET + ")");
                        handleUpgrade(conn, currentVer);
                    }
                }
            }
            Log.d(TAG, "configureConnection, OK");
        } catch (Throwable th) { //no error propagates inside configureConnection
            logThrowable("configureConnection", th,false);
        }
    }

    /**
     * Returns the calling thread's cached connection, creating one on first use. A cached
     * FailedDbConnection is handed back until 60,000 ms after its creationTime, then replaced.
     * Example: made at elapsed 100,000 ms; a request at 130,000 gets it back, and one at 160,000
     * tries again.
     */
    public final SQLiteConnection getConnectionForThread() {
        Thread currentThread = Thread.currentThread();
        SQLiteConnection connection = connectionsByThread.get(currentThread);

        if (connection != null) {
            if (!(connection instanceof FailedDbConnection))
                return connection;
            FailedDbConnection failed = (FailedDbConnection) connection;
            if (SystemClock.elapsedRealtime() - failed.creationTime < 60_000)
                return connection;
        }

        //retry
        SQLiteConnection newConnection = createConnection();
        boolean useNew = false;

        // The new connection was made outside the map monitor, because createConnection may create
        // or upgrade the schema; the entry is checked again here before it is stored.
        synchronized (connectionsByThread) {
            SQLiteConnection stored = connectionsByThread.get(currentThread);
            boolean canOverwrite = stored == null ||
                    (stored instanceof FailedDbConnection && SystemClock.elapsedRealtime() - ((FailedDbConnection)stored).creationTime >= 60_000);
            if (canOverwrite) {
                connectionsByThread.put(currentThread, newConnection);
                connection = newConnection;
                useNew = true;
            } else {
                connection = stored;
            }
        }
        // The connection just made is closed when another entry kept its place.
        if (!useNew)
            try { newConnection.close(); } catch (Throwable ignored) {}

        if(useNew) {
            Log.d(TAG, "getConnForThread: " + currentThread.getName());
            // Dead-thread entries are pruned and the map is logged only after a new connection was
            // stored.
            closeDeadThreadConnections();
            logConnectionsThreads();
        }

        return connection;
    }

    /**
     * Counts and names live and dead threads while holding the map monitor, then logs outside it.
     * Threads without a name are shown as alive or dead.
     */
    private void logConnectionsThreads() {
        //log all thread connections
        if(connectionsByThread.isEmpty())
            return;

        int totalConns;
        int aliveConns = 0;
        int deadConns = 0;
        StringBuilder listAlive = new StringBuilder();
        StringBuilder listDead = new StringBuilder();

        synchronized (connectionsByThread) {
            totalConns = connectionsByThread.size();

            for(Map.Entry<Thread, SQLiteConnection> entry : connectionsByThread.entrySet()) {
                Thread thread = entry.getKey();
                if(thread != null && thread.isAlive()) {
                    String name = thread.getName();
                    if(aliveConns > 0)
                        listAlive.append(", ");
                    if(TextUtils.isEmpty(name))
                        name = "alive";
                    listAlive.append(name);
                    aliveConns++;
                }
                else {
                    String name = null;
                    if(thread != null)
                        name = thread.getName();
                    if(deadConns > 0)
                        listDead.append(", ");
                    if(TextUtils.isEmpty(name))
                        name = "dead";
                    listDead.append(name);
                    deadConns++;
                }
            }
        }

        if(totalConns > 0)
            Log.d(TAG, "logConnectionsThreads [" +
                    "total: " + totalConns +
                    " | alive: " + aliveConns + " [" + listAlive + "]" +
                    " | dead: " + deadConns + " [" + listDead + "]" +
                    "]");
    }

    /**
     * Runs each create statement in order, ignoring any single failure, then writes the target
     * version even if some failed. Upgrade mode is set meanwhile and cleared in the finally, which
     * also clears a flag the caller had set, so recoverDatabase sets it again.
     */
    public final void setupDatabase(@NonNull SQLiteConnection conn) {
        Log.d(TAG, "handleCreate");
        setUpgradeMode(true);
        try {
            if (!createCommands.isEmpty()) {
                for (Object obj : createCommands)
                    executeRawSQL(conn, (String) obj);
            }
            setDatabaseVersion(conn);
        } catch (Throwable th) {
            logThrowable("handleCreate", th,false);
        } finally {
            setUpgradeMode(false);
        }
    }

    /**
     * Checks schema, size and space up front. handleUpgradeSafe is used when no existing column is
     * dropped, when the files exceed 100 MB, or when free space is short; e.g. a 150 MB database
     * always takes it. Otherwise the classic path copies every table to a backup, runs
     * upgradeCommands, copies the data back, verifies and VACUUMs. Any failure along it falls back
     * to handleUpgradeSafe.
     */
    public final void handleUpgrade(@NonNull SQLiteConnection conn, int oldVer) {
        long dbSize = getDatabaseTotalSize();
        Pair<Boolean, long[]> safeSpace = isSafeSpaceForUpgrade();
        boolean isOnlyColumnsAdded = isOnlyColumnsAddedOrNewTables(conn);

        Log.d(TAG, "handleUpgrade (" +
                oldVer + " => " + DB_VERSION_TARGET +
                "), onlyAdded: " + isOnlyColumnsAdded +
                ", dbSize: " + SystemUtils.formatFileSize(dbSize)
        );

        if (isOnlyColumnsAdded ||
                dbSize > 100L * 1024 * 1024 ||
                !safeSpace.first) {
            Log.d(TAG, "handleUpgrade, selecting handleUpgradeSafe");
            if(!handleUpgradeSafe(conn, oldVer))
                logThrowable("handleUpgrade", new Exception("Safe upgrade failed (" + oldVer + " => " + DB_VERSION_TARGET + ")"), true);
            return;
        }

        Log.d(TAG, "handleUpgrade, classic full upgrade (" +
                oldVer + " => " + DB_VERSION_TARGET + ")");

        // Upgrade mode covers the classic path and is cleared in the finally; any fallback call
        // sets and clears it on its own.
        setUpgradeMode(true);
        try {
            showStatusToast(AppBase.getSettingString(R.string.sync_in_progress));
            //Flush current WAL
            checkpointAndTruncateWal(conn);

            ArrayList tableNames = getUserTableNames(conn);
            // If the backup fails, upgradeCommands never run and control falls through to
            // handleUpgradeSafe.
            boolean hasBackup = copyTablesToBackup(conn, tableNames);

            if (hasBackup) {
                boolean upgradeFailed = false;
                if (!upgradeCommands.isEmpty()) {
                    for (Object obj : upgradeCommands) {
                        String cmd = (String) obj;
                        Throwable th = executeRawSQL(conn, cmd);
                        if (th != null) {
                            upgradeFailed = true;
                            Log.e(TAG, "handleUpgrade, upgradeCommand failed: " + cmd, th);
                            break;
                        }
                    }
                }
                // Stops at the first failing command. Tables already changed stay as they are, and
                // handleUpgradeSafe adds what is still absent.
                if (upgradeFailed) {
                    Log.w(TAG, "handleUpgrade, upgradeCommands failed, aborting classic upgrade and trying handleUpgradeSafe");
                    if(!handleUpgradeSafe(conn, oldVer))
                        logThrowable("handleUpgrade", new Exception("Fallback to handleUpgradeSafe failed after upgradeCommands error (" + oldVer + " => " + DB_VERSION_TARGET + ")"), true);
                    return;
                }

                //flush before data copying
                checkpointAndTruncateWal(conn);

                showStatusToast(AppBase.getSettingString(R.string.restoring));

                // Each fully restored table has its copy dropped; tables that could not be
                // restored keep their dbhelper_backup_ copies.
                boolean dataRestored = restoreTablesData(conn, tableNames);
                if (dataRestored) {
                    // The target version is written only once every required table and column is
                    // present; otherwise the additive path gets another try.
                    if (!verifyRequiredColumnsExist(conn)) {
                        Log.e(TAG, "handleUpgrade, verifyRequiredColumnsExist failed after restoreTablesData! Falling back to handleUpgradeSafe");
                        if(!handleUpgradeSafe(conn, oldVer))
                            logThrowable("handleUpgrade", new Exception("handleUpgradeSafe failed after schema verification failure (" + oldVer + " => " + DB_VERSION_TARGET + ")"), true);
                        return;
                    }
                    setDatabaseVersion(conn);
                    checkpointAndTruncateWal(conn);
                    // VACUUM reclaims the space left by dropped backups and recreated tables; its
                    // result is not checked.
                    executeRawSQL(conn, "VACUUM;");
                    getDatabaseTotalSize();
                    showStatusToast(AppBase.getSettingString(R.string.completed_successfully));
                    return;
                }
            }
            Log.w(TAG, "handleUpgrade, classic upgrade failed, falling back to handleUpgradeSafe");
            if(!handleUpgradeSafe(conn, oldVer))
                logThrowable("handleUpgrade", new Exception("Classic & Safe upgrade failed (" + oldVer + " => " + DB_VERSION_TARGET + ")"), true);
        } catch (Throwable th) {
            logThrowable("handleUpgrade", th,false);
            try {
                // A throw anywhere above still gets one handleUpgradeSafe attempt, and that
                // attempt's own errors are logged.
                handleUpgradeSafe(conn, oldVer);
            } catch (Throwable t2) {
                logThrowable("handleUpgrade, fallback error", t2,false);
            }
        } finally {
            setUpgradeMode(false);
        }
    }

    /**
     * Only adds to the schema: tables not yet present are created, absent columns are added with
     * ALTER TABLE, indexes are ensured and other statements run. All of this runs in one
     * transaction, and a failed table creation or column addition rolls it back and returns false.
     * After COMMIT every required column must exist before the target version is written. Tables,
     * columns and data that createCommands do not mention are left alone.
     */
    public final boolean handleUpgradeSafe(@NonNull SQLiteConnection conn, int oldVer) {
        Log.d(TAG, "handleUpgradeSafe (" + oldVer + " => " + DB_VERSION_TARGET + ")");

        if (createCommands.isEmpty()) {
            Log.w(TAG, "handleUpgradeSafe, no createCommands");
            setDatabaseVersion(conn);
            return true;
        }

        setUpgradeMode(true);

        Throwable th = null;
        boolean rollbackNeeded = false; //only while the transaction is open
        try {
            showStatusToast(AppBase.getSettingString(R.string.sync_in_progress));

            checkpointAndTruncateWal(conn); //Flush current WAL before opening transaction

            executeRawSQL(conn, "BEGIN IMMEDIATE;");
            rollbackNeeded = true;

            // Names are added here as tables are created, so a later CREATE TABLE for the same
            // name is handled as existing.
            ArrayList tables = getUserTableNames(conn);
            for (Object obj : createCommands) {
                String command = (String) obj;

                if (TextUtils.isEmpty(command))
                    continue;

                int firstParen, lastParen;
                command = command.trim();
                String cmdUpper = command.toUpperCase();

                if (cmdUpper.startsWith("CREATE TABLE")) {
                    // "CREATE TABLE Name (columnDef1, columnDef2, constraint)"
                    firstParen = command.indexOf('(');
                    lastParen = command.lastIndexOf(')'); //to catch constraints
                    if (firstParen == -1 || lastParen == -1 || lastParen <= firstParen) {
                        Log.w(TAG, "handleUpgradeSafe, malformed CREATE TABLE: " + command);
                        continue;
                    }

                    //extract table name parsing only header
                    String header = command.substring(0, firstParen).trim();
                    // Same steps as extractTableName: the keyword prefixes are cut by length,
                    // quote and bracket characters removed, and the first word kept.
                    String tName = header;

                    if(tName.toUpperCase().startsWith("CREATE TABLE")) {
                        tName = tName.substring(12).trim();
                        if(tName.toUpperCase().startsWith("IF NOT EXISTS"))
                            tName = tName.substring(13).trim();
                    }

                    tName = tName.replace("\"", "").replace("`", "")
                            .replace("[", "").replace("]", "").trim();

                    if(tName.contains(" "))
                        tName = tName.split("\\s+")[0];

                    if (TextUtils.isEmpty(tName))
                        continue;

                    if (!tables.contains(tName)) {
                        Log.d(TAG, "handleUpgradeSafe, creating missing table: " + tName);
                        // The statement is run exactly as listed, and an error is rethrown to
                        // force the rollback.
                        th = executeRawSQL(conn, command);
                        if (th != null)
                            throw new RuntimeException("Failed to create table " + tName, th);
                        tables.add(tName);
                        continue;
                    }

                    ArrayList dbTableCols = getTableColumnNames(conn, tName);
                    // Each top-level piece is a column or a constraint; constraints and columns
                    // already present are skipped.
                    String tBody = command.substring(firstParen + 1, lastParen).trim();
                    ArrayList newColumnDefs = splitTopLevelCommas(tBody);

                    for (Object colObj : newColumnDefs) {
                        String colDef = ((String) colObj).trim();
                        if (colDef.endsWith(";")) colDef = colDef.substring(0, colDef.length() - 1).trim();
                        if (colDef.isEmpty()) continue;

                        String colName = colDef.split("\\s+")[0];
                        colName = colName.replace("\"", "").replace("`", "")
                                .replace("[", "").replace("]", "").trim();

                        if (isSqlConstraintKeyword(colName)) continue;

                        // SQLite cannot add a PRIMARY KEY column through ALTER TABLE, so such
                        // definitions are never added.
                        if (colDef.toUpperCase().contains("PRIMARY KEY") ||
                                dbTableCols.contains(colName))
                            continue;

                        Log.d(TAG, "handleUpgradeSafe, adding missing column [" + tName + "." + colName + "]: " + colDef);
                        // The definition is appended as written, so its type, default and other
                        // clauses carry over; the table name is quoted with inner quotes doubled.
                        th = executeRawSQL(conn, "ALTER TABLE \"" + tName.replace("\"", "\"\"") + "\" ADD COLUMN " + colDef + ";");
                        if (th != null)
                            throw new RuntimeException("Failed to add column " + colName + " to " + tName, th);

                        // Recorded so a second definition of the same column in this statement is
                        // not added twice.
                        dbTableCols.add(colName);
                    }
                }
                else if(cmdUpper.startsWith("CREATE INDEX") ||
                        cmdUpper.startsWith("CREATE UNIQUE INDEX")) {
                    //CREATE INDEX
                    if(cmdUpper.startsWith("CREATE UNIQUE INDEX")) {
                        // Index statements get IF NOT EXISTS, so running one against an existing
                        // index does not fail. The cut lengths are 19 for CREATE UNIQUE INDEX and
                        // 12 for CREATE INDEX. Example: CREATE INDEX i_t ON t(a) becomes CREATE
                        // INDEX IF NOT EXISTS i_t ON t(a). Errors of index and other statements
                        // are ignored.
                        if(!cmdUpper.contains("IF NOT EXISTS"))
                            command = "CREATE UNIQUE INDEX IF NOT EXISTS" + command.substring(19);
                    } else if(!cmdUpper.contains("IF NOT EXISTS"))
                        command = "CREATE INDEX IF NOT EXISTS" + command.substring(12);
                    Log.d(TAG, "handleUpgradeSafe, ensuring index: " + command);
                    executeRawSQL(conn, command);
                }
                else {
                    //not involved with column add/remove
                    Log.d(TAG, "handleUpgradeSafe, executing other command: " + command);
                    executeRawSQL(conn, command); // best effort
                }
            } //for(:cmds)
            // rollbackNeeded is cleared only after a good COMMIT; a throw before that point
            // triggers ROLLBACK in the catch.
            th = executeRawSQL(conn, "COMMIT;");
            if (th != null)
                throw new RuntimeException("Failed to commit safe upgrade transaction", th);
            rollbackNeeded = false;

            // Runs after the commit, so a failure here returns false with no rollback and no
            // version written.
            if (!verifyRequiredColumnsExist(conn))
                throw new RuntimeException("handleUpgradeSafe: schema verification failed after ALTER TABLE commands");
            setDatabaseVersion(conn);
            checkpointAndTruncateWal(conn);
            Log.d(TAG, "handleUpgradeSafe (" + oldVer + " => " + DB_VERSION_TARGET + "), SUCCESS");
            showStatusToast(AppBase.getSettingString(R.string.completed_successfully));
        } catch (Throwable t) {
            try {
                logThrowable("handleUpgradeSafe", t,false);
                if (rollbackNeeded) {
                    try {
                        executeRawSQL(conn, "ROLLBACK;");
                    } catch (Throwable t2) {
                        logThrowable("handleUpgradeSafe, rollback", t2,false);
                    }
                }
            } finally {
                setUpgradeMode(false);
            }
            return false;
        }

        setUpgradeMode(false);
        return true;
    }

    /**
     * For each CREATE TABLE whose table already exists, every column now in the file must still be
     * listed. New tables, and tables that createCommands do not mention, do not count. Example:
     * file (_id, title, pkg) with command (_id, title, pkg, time) passes; command (_id, title)
     * fails on pkg. No commands or no user tables gives false.
     */
    private boolean isOnlyColumnsAddedOrNewTables(@NonNull SQLiteConnection conn) {
        if (createCommands.isEmpty())
            return false;

        ArrayList tables = getUserTableNames(conn);
        if (tables.isEmpty())
            return false;

        for (Object obj1 : createCommands) {
            String command = (String) obj1;
            if (TextUtils.isEmpty(command))
                continue;
            int firstParen, lastParen;
            command = command.trim();
            String cmdUpper = command.toUpperCase();
            if (!cmdUpper.startsWith("CREATE TABLE"))
                continue;
            firstParen = command.indexOf('(');
            lastParen = command.lastIndexOf(')');
            if (firstParen == -1 || lastParen == -1 || lastParen <= firstParen)
                continue;
            String tableName = extractTableName(firstParen, command);
            if (tableName == null)
                continue;
            if (!tables.contains(tableName))
                continue;
            ArrayList existingCols = getTableColumnNames(conn, tableName);
            String tableDef = command.substring(firstParen + 1, lastParen).trim();
            ArrayList newCols = parseColumnNames(tableDef);
            for (Object obj2 : existingCols) { //Check every existing column is present in the new schema
                String existingCol = (String) obj2;
                if (!newCols.contains(existingCol)) {
                    Log.d(TAG, "isOnlyColumnsAddedOrNewTables [" + tableName + "]: " + "existing column '" + existingCol + "' was removed in new schema");
                    return false;
                }
            }
        }
        Log.d(TAG, "isOnlyColumnsAddedOrNewTables: true (no columns removed)");
        return true;
    }

    /**
     * Returns (ok, fatal). (true, false) when the check passes or the repair leaves quick_check
     * clean. (false, false) when space is short for the repair. (false, fatal) when damage
     * remains, with fatal set if a message matches isFatalCorruptionMessage.
     */
    public final synchronized Pair<Boolean, Boolean> checkAndRepairDatabase() {
        Log.d(TAG, "checkAndRepairDatabase");
        //prevent the lock to hang an upgrade
        while(DB_LOCK.isHeldByCurrentThread() && DB_LOCK.getHoldCount() > 0)
            DB_LOCK.unlock();

        setUpgradeMode(false); //reset the stale state if caller hang
        checkpointAndTruncateWal(getConnectionForThread()); //get a consolidated database

        boolean integrityFailed = false;
        boolean isFatal = false;

        //INTEGRITY
        try (SQLiteStatement stmt = getConnectionForThread().prepare("PRAGMA integrity_check(10);")) {
            // integrity_check(10) returns the single row ok, or up to 10 rows describing problems;
            // any other row, or an error running it, marks the check as failed.
            while (stmt.step()) {
                String result = stmt.getText(0);
                Log.d(TAG, "checkAndRepairDatabase, row: " + result);
                if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("ok"))
                    integrityFailed = true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "checkAndRepairDatabase, PRAGMA integrity_check", t);
            integrityFailed = true;
        }

        if (!integrityFailed) {
            Log.d(TAG, "checkAndRepairDatabase, integrity OK");
            recordCheckResult(true);
            return new Pair<>(true, false);
        }

        if(!isSafeSpaceForUpgrade().first) {
            logThrowable("checkAndRepairDatabase", new Exception("Insufficient space"), true);
            return new Pair<>(false, false);
        }

        // Repair runs inside the LockGuard with upgrade mode set, which keeps closeAllConnections
        // and new connections' schema work away; the inner finally clears the flag.
        try(LockGuard lockGuard = new LockGuard(DB_LOCK)) {
            Log.w(TAG, "checkAndRepairDatabase, malformed, trying repair...");
            setUpgradeMode(true);

            try {
                // writable_schema is switched on around REINDEX, which rebuilds all indexes, and
                // VACUUM, which rewrites the file. Their errors are only logged by executeRawSQL,
                // so the quick_check below alone decides the outcome.
                executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = ON;");

                Log.d(TAG, "checkAndRepairDatabase, REINDEX...");
                executeRawSQL(getConnectionForThread(), "REINDEX;");
                Log.d(TAG, "checkAndRepairDatabase, VACUUM...");
                executeRawSQL(getConnectionForThread(), "VACUUM;");
                executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = OFF;");

                Log.d(TAG, "checkAndRepairDatabase, checking again...");
                boolean stillMalformed = false;
                // Each row other than ok marks the file as still bad and is tested for fatal
                // wording.
                try (SQLiteStatement stmt = getConnectionForThread().prepare("PRAGMA quick_check;")) {
                    while (stmt.step()) {
                        String res = stmt.getText(0);
                        if (!TextUtils.isEmpty(res) && !res.equalsIgnoreCase("ok")) {
                            if(isFatalCorruptionMessage(res))
                                isFatal = true;
                            Log.e(TAG, "checkAndRepairDatabase, quick_check, still bad: " + res);
                            stillMalformed = true;
                        }
                    }
                }

                if (!stillMalformed) {
                    Log.d(TAG, "checkAndRepairDatabase, SUCCESS, fixed");
                    //flush the WAL
                    checkpointAndTruncateWal(getConnectionForThread());
                    recordCheckResult(true);
                    return new Pair<>(true, false);
                }
            } catch (Throwable t) {
                // A thrown error can also mark the damage as fatal through its message; a null
                // message gives false.
                if(isFatalCorruptionMessage(t.getMessage()))
                    isFatal = true;
                logThrowable("checkAndRepairDatabase, REINDEX/VACUUM", t, false);
            } finally {
                setUpgradeMode(false);
            }
            Log.e(TAG, "checkAndRepairDatabase, repair FAILED, too much damage" +
                    ", fatal: " + isFatal);
            // The failed check is stored, and the fatal flag is left for the caller to act on.
            recordCheckResult(false);
            return new Pair<>(false, isFatal);
        }
    }

    /** Same fair lock as DB_LOCK, under the name callers use. */
    public static final ReentrantLock lock = DB_LOCK;
    /**
     * volatile, so a thread that reads a non-null value also sees the fully built manager; the
     * double check in getInstance relies on this.
     */
    private static volatile DBManager instance;

    /**
     * The one manager of the process. It is built with the create and recreate statements of the
     * noti and notiPackage tables, so the schema is created when the database first opens.
     */
    public static DBManager getInstance() {
        // The field is read once into a local. The class monitor is taken only while it is null,
        // and the field is checked again inside, so only one manager is built.
        DBManager manager = instance;
        if (manager == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    ArrayList<String> create = new ArrayList<>();
                    ArrayList<String> upgrade = new ArrayList<>();
                    // NotiTable's statements are appended before PackageTable's, and setupDatabase
                    // runs them in that order.
                    for (Class<?> table : new Class<?>[]{NotiTable.class, PackageTable.class}) {
                        create.addAll(DbDataSource.getInstance(table).buildCreateStatements());
                        upgrade.addAll(DbDataSource.getInstance(table).getRecreateStatements());
                    }
                    instance = new DBManager(create, upgrade);
                }
                manager = instance;
            }
        }
        return manager;
    }

    /** Drops the manager, so the next getInstance starts afresh; closeFirst closes its connections. */
    public static void resetInstance(boolean closeFirst) {
        synchronized (DBManager.class) {
            // Closing goes through closeAllConnections, which does nothing while upgrade mode is
            // set; the instance is dropped either way.
            if (closeFirst && instance != null)
                instance.closeAllConnections();
            instance = null;
        }
    }

    /** True while no manager is open (before the first use or after resetInstance). */
    public static boolean isClosed() {
        return instance == null;
    }

    /**
     * Same as getConnectionForThread: each calling thread gets its own cached connection.
     */
    public final SQLiteConnection getConnection() {
        return getConnectionForThread();
    }

    /** Runs one statement; null means success, else the Throwable. */
    public static Throwable execSQL(@NonNull SQLiteConnection conn, @NonNull String sql) {
        return executeRawSQL(conn, sql);
    }
}
