/*
 * Manages SQLite databases opened through the bundled driver, one manager per database name, each
 * handing out one connection per thread. The first connection a thread opens reads user_version
 * and either runs the create commands or backs up the user tables, runs the upgrade commands,
 * copies the shared columns back and stamps the new version. Other public calls work on the
 * calling thread's connection: an integrity check with a REINDEX/VACUUM repair, attach and detach,
 * export of chosen tables into a fresh file, size queries and deletion of the files. A static
 * upgrade flag and a per-instance repair flag are shared between these paths.
 */
package net.lormelix.util.db;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lormelix.util.AppBase;
import net.lormelix.util.HFileSystem;
import net.lormelix.util.Log;

public class BundledDBManager {
    private static final String TAG = "BundledDBManager";

    /**
     * Upgrade backup copies are named with this prefix plus the table name, for example
     * dbhelper_backup_notes for notes; getDBTableNames hides such names, so handleUpgrade does not
     * back up a backup.
     */
    private static final String BACKUP_TABLE_PREFIX = "dbhelper_backup_";

    /**
     * Table names starting with any of these are left out of getDBTableNames: the Android locale
     * table, SQLite's internal tables such as sqlite_sequence, and leftover backup copies.
     */
    private static final String[] csDisabledTablePrefixes = new String[] {
            "android_metadata",
            "sqlite_",
            BACKUP_TABLE_PREFIX
    };

    /**
     * Managers keyed by database name, created lazily and only touched inside the synchronized
     * getInstance; entries are not removed anywhere, so a manager lives for the rest of the
     * process.
     */
    private static Map<String, BundledDBManager> m_dbManagers;

    /**
     * This holds one connection per thread. Connections of finished threads are closed and
     * removed when a new connection is opened. The synchronized wrapper guards single calls, and
     * compound steps lock on the map itself.
     */
    private final Map<Thread, SQLiteConnection> m_connectionCache = Collections.synchronizedMap(new HashMap<>());

    private final String m_dbName;
    private final List<String> m_createCommands;
    private final List<String> m_upgradeCommands;
    /**
     * Target user_version; createConnection compares the stored value with it to choose create,
     * upgrade or downgrade.
     */
    private final int m_dbVersion;
    /**
     * Static, so a create, upgrade or repair in any one manager makes isUpgradeMode report true
     * for all managers.
     */
    private static boolean m_isUpgradeMode = false; //global
    /**
     * Volatile because it is set by the thread running checkAndRepairDatabase and read in
     * createConnection by whichever thread opens a new connection.
     */
    private volatile boolean m_isRepairing = false;

    /**
     * The lists are stored as passed, not copied, so create and upgrade iterate the caller's own
     * list objects.
     */
    private BundledDBManager(String dbName, int dbVersion, List<String> createCommands, List<String> upgradeCommands) {
        Log.d(TAG, "construct: " + dbName);
        m_dbName = dbName;
        m_dbVersion = dbVersion;
        m_createCommands = createCommands;
        m_upgradeCommands = upgradeCommands;
    }

    /**
     * Checkpoint, TRUNCATE, WAL file - speed up
     */
    private boolean checkpointAndTruncateWAL() {
        Log.d(TAG, "checkpointAndTruncateWAL");
        try {
            // Runs on the calling thread's connection, opening one first if this thread has none.
            SQLiteConnection conn = getConnectionForThread();
            try(SQLiteStatement stmt = conn.prepare("PRAGMA wal_checkpoint(TRUNCATE);")) {
                if(stmt.step()) {
                    long lRet = stmt.getLong(0);
                    if(lRet == 0) {
                        Log.d(TAG, "checkpointAndTruncateWAL: SUCCESS, CLEARED");
                        return true;
                    }else{
                        Log.w(TAG, "checkpointAndTruncateWAL: busy, status: " + lRet);
                    }
                }
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "checkpointAndTruncateWAL", e);
        }
        // A busy result, no row or any exception all give false; the callers shown do not look at
        // the result.
        return false;
    }

    /**
     * Create conn
     * */
    private SQLiteConnection createConnection() {
        Log.d(TAG, "createConnection");
        SQLiteConnection conn = null;
        try {
            // getDatabasePath resolves the name inside the app's standard database directory; a
            // file that has never been written reads user_version 0 below.
            File dbFile = AppBase.getAppContext().getDatabasePath(m_dbName);

            BundledSQLiteDriver driver = new BundledSQLiteDriver();
            conn = driver.open(dbFile.getAbsolutePath());
            // Settings use executeRawSQL
            executeRawSQL(conn, "PRAGMA journal_mode = WAL;");

            // WAL is set before synchronous because NORMAL is only durable enough with WAL: syncs
            // happen at checkpoints rather than on every commit, and readers on other threads'
            // connections do not block the writer.
            executeRawSQL(conn, "PRAGMA synchronous = NORMAL;");

            executeRawSQL(conn, "PRAGMA busy_timeout = 10000;");

            //Db version
            int oldVersion = getDatabaseVersion(conn);
            Log.d(TAG, "createConnection, db ver current: " + oldVersion + ", target: " + m_dbVersion);

            // Create and upgrade run under the cache lock, so no other connection to this database
            // opens meanwhile. A connection opened during a repair of this database skips all
            // version handling, so it does not start a create or upgrade on a changing schema.
            if(!m_isRepairing) {

                // Example with m_dbVersion 3: stored 0 runs the create commands, 2 runs the
                // upgrade 2 => 3, 5 runs the same path as a downgrade 5 => 3, and 3 opens as is.
                // getDatabaseVersion also returns 0 when it cannot read the value, which takes the
                // create branch.
                if(oldVersion == 0)
                    handleCreate(conn);
                else if(oldVersion < m_dbVersion)
                    handleUpgrade(conn, oldVersion, m_dbVersion);
                else if(oldVersion > m_dbVersion)
                    handleDowngrade(conn, oldVersion, m_dbVersion);
            }

            Log.d(TAG, "createConnection, OK");

        } catch (Exception e) {
            // On any exception nothing is cached for the thread and getConnectionForThread hands
            // the null back to its caller.
            Log.exceptionLogAndSendToCrashService(TAG, "createConnection", e);
            return null;
        }
        return conn;
    }

    /**
     * Get instance singleton
     */
    public synchronized static BundledDBManager getInstance(String dbName, int dbVersion,
                                                            List<String> createCommands,
                                                            List<String> upgradeCommands) {
        // The first call for a name fixes its version and command lists; later calls with the same
        // name get that manager and their other arguments are not used.
        if(m_dbManagers == null)
            m_dbManagers = new HashMap<>();

        if(!m_dbManagers.containsKey(dbName))
            m_dbManagers.put(dbName, new BundledDBManager(dbName, dbVersion, createCommands, upgradeCommands));

        return m_dbManagers.get(dbName);
    }

    private long getQueryNumEntries(SQLiteConnection db, String table) {
        long count = 0;
        // The table name goes into the SQL text as given; an error or an empty result leaves the
        // count at 0.
        String sql = "SELECT COUNT(*) FROM " + table + ";";

        try (SQLiteStatement stmt = db.prepare(sql)) {
            if (stmt.step()) {
                count = stmt.getLong(0);
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getQueryNumEntries [" + table + "]", e);
        }
        return count;
    }

    /**
     * Get all columns names for a table (used in restore)
     */
    private List<String> getTableColumnNames(SQLiteConnection db, String tableName) {
        List<String> columnNames = new ArrayList<>();

        try {
            //pragma table info
            try (SQLiteStatement stmt = db.prepare("SELECT name FROM pragma_table_info(?);")) {
                stmt.bindText(1, tableName);

                while (stmt.step()) {
                    String name = stmt.getText(0);

                    if (name != null && !name.isEmpty())
                        columnNames.add(name);
                }
            }

        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getTableColumnNames [" + tableName + "]", e);
        }

        return columnNames;
    }

    /**
     * Handle DB create
     * */
    private void handleCreate(SQLiteConnection db) {
        // The global flag is raised for the whole create. Each failed command is only logged by
        // executeRawSQL, so the version is stamped even after a failure and the next open does not
        // repeat the create commands.
        m_isUpgradeMode = true;
        Log.d(TAG, "handleCreate");
        if(m_createCommands != null && !m_createCommands.isEmpty()) {
            for(String sql : m_createCommands)
                executeRawSQL(db, sql);
        }
        setDatabaseVersion(db, m_dbVersion);
        m_isUpgradeMode = false;
    }

    /**
     * Handle downgrade - same code as upgrade
     */
    private void handleDowngrade(SQLiteConnection db, int oldVersion, int newVersion) {
        // A stored version above the target runs the same backup, upgrade commands and restore,
        // and on success stamps the lower version.
        Log.d(TAG, "handleDowngrade (" + oldVersion + " => " + newVersion + ")");
        handleUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Handle DB upgrade
     */
    private void handleUpgrade(SQLiteConnection db, int oldVersion, int newVersion) {
        m_isUpgradeMode = true;
        Log.d(TAG, "handleUpgrade (" + oldVersion + " => " + newVersion + ")");

        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    Log.d(TAG, "handleUpgrade, external task1");
                }
            }, 200);

            // Names are read before the upgrade commands change the schema, and this same list
            // later drives the restore.
            List<String> tables = getDBTableNames(db);

            // Example: tables [notes] produces dbhelper_backup_notes, a full copy of notes taken
            // before any upgrade command runs.
            copyTablesToBackupTables(db, tables);
            
            boolean upgradeFailed = false;
            // Commands run in list order and the loop stops at the first one executeRawSQL reports
            // as failed; no transaction is opened around them here, so commands that already ran
            // stay applied.
            if(m_upgradeCommands != null && !m_upgradeCommands.isEmpty()) {
                for(String sql : m_upgradeCommands) {
                    if(executeRawSQL(db, sql) != null) {
                        upgradeFailed = true;
                        break;
                    }
                }
            }
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    Log.d(TAG, "handleUpgrade, external task2");
                }
            }, 200);
            
            // Restore runs after the upgrade commands, so the data goes into the new table
            // definitions. The version is stamped only after this and only when every upgrade
            // command succeeded, so a run that stops earlier or has a failed command leaves the
            // old version and the next open repeats the upgrade.
            restoreTablesData(db, tables);
            //Upgrading table version must be called after copy table data
            if(!upgradeFailed)
                setDatabaseVersion(db, newVersion);

            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    Log.d(TAG, "handleUpgrade, external task3");
                }
            }, 200);
        } catch (Exception e) {
            // An exception thrown before the stamp leaves the old version, so the next new
            // connection runs the upgrade again.
            Log.exceptionLogAndSendToCrashService(TAG, "handleUpgrade", e);
        }
        // Cleared after the catch, so the flag drops on both the normal and the exception path.
        m_isUpgradeMode = false;
    }

    /**
     * Global upgrade mode
     */
    public static boolean isUpgradeMode() {
        // Reads the static flag shared by all managers; each true result is also logged as a
        // warning.
        if(m_isUpgradeMode)
            Log.w(TAG, "WARNING! is upgrade mode");
        return m_isUpgradeMode;
    }

    /**
     * Change DB version
     */
    private void setDatabaseVersion(SQLiteConnection db, int version) {
        try (SQLiteStatement stmt = db.prepare("PRAGMA user_version = " + version + ";")) {
            stmt.step();
            Log.d(TAG, "setDatabaseVersion: " + version);
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "setDatabaseVersion", e);
        }
    }

    /**
     * Attach a external db to main conn under the given alias
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean attachDatabase(File dbFile, String alias){
        // Unlike exportTablesToNewFile, which attaches a path it has just cleared, this requires
        // the file to exist already.
        if(dbFile == null || !dbFile.exists()) {
            Log.e(TAG, "attachDatabase, db not exists: " + dbFile);
            return false;
        }

        if(alias == null || alias.trim().isEmpty()) {
            Log.e(TAG, "attachDatabase, empty alias");
            return false;
        }

        String path = dbFile.getAbsolutePath();
        Log.d(TAG, "attachDatabase: " + path + ", alias: " + alias);
        // quotes in the path are doubled to keep the SQL literal intact
        String sql = "ATTACH DATABASE '" + path.replace("'", "''") + "' AS " + alias + ";";
        // ATTACH applies only to the connection it runs on, so the alias is visible on the calling
        // thread's connection and not on other threads' connections. A null connection makes
        // prepare throw inside executeRawSQL, which returns that error and gives false here.
        Throwable err = executeRawSQL(getConnectionForThread(), sql);
        if(err == null){
            Log.d(TAG, "attachDatabase, OK: " + alias);
            return true;
        }
        return false;
    }

    /**
     * Detach database
     */
    public boolean detachDatabase(String alias){
        if(alias == null || alias.trim().isEmpty()) {
            Log.e(TAG, "detachDatabase, empty alias");
            return false;
        }
        Log.d(TAG, "detachDatabase: " + alias);
        String sql = "DETACH DATABASE " + alias + ";";
        // Has to run on the thread that attached the alias, since each thread has its own
        // connection; on another thread DETACH fails and this returns false.
        Throwable err = executeRawSQL(getConnectionForThread(), sql);
        if(err == null){
            Log.d(TAG, "detachDatabase, OK: " + alias);
            return true;
        }
        return false;
    }

    /**
     * Check DB integrity and if corrupted tries to repair using REINDEX/VACUUM.
     * @return true if integrity check success or repair is success
     */
    @SuppressWarnings("ExtractMethodRecommender")
    public synchronized boolean checkAndRepairDatabase() {
        Log.d(TAG, "checkAndRepairDatabase");

        boolean isDatabaseDamaged = false;
        // integrity_check(10) reports at most 10 problems, one per row, and a healthy database
        // returns the single row ok. Any other row, or an exception while preparing or stepping,
        // marks the database as damaged.
        try (SQLiteStatement stmt = getConnectionForThread().prepare("PRAGMA integrity_check(10);")) {
            while (stmt.step()) {
                String row = stmt.getText(0);
                Log.d(TAG, "checkAndRepairDatabase, row: " + row);
                if (row != null && !row.equalsIgnoreCase("ok")) {
                    isDatabaseDamaged = true;
                }
            }
        } catch (Exception ex) {
            isDatabaseDamaged = true;
            Log.e(TAG, "checkAndRepairDatabase, PRAGMA integrity_check", ex);
        }

        // A healthy check also truncates the WAL file before returning true.
        if (!isDatabaseDamaged) {
            Log.d(TAG, "checkAndRepairDatabase, integrity OK");
            checkpointAndTruncateWAL();
            return true;
        }

        Log.w(TAG, "checkAndRepairDatabase, malformed, trying repair...");

        // Setting the flags makes any connection to this database opened during the repair skip
        // version handling. The flags are cleared again on every return path below.
        m_isUpgradeMode = m_isRepairing = true;
        try {
            //Recover damaged DB
            executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = ON;");

            // The repair steps go through executeRawSQL, so a failing REINDEX or VACUUM is logged
            // and the sequence carries on; success is decided only by the quick_check below.
            Log.d(TAG, "checkAndRepairDatabase, REINDEX...");
            executeRawSQL(getConnectionForThread(), "REINDEX;");

            Log.d(TAG, "checkAndRepairDatabase, VACUUM...");
            // VACUUM rebuilds the database file from the content it can still read.
            executeRawSQL(getConnectionForThread(), "VACUUM;");

            executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = OFF;");

            // check db again
            Log.d(TAG, "checkAndRepairDatabase, checking again...");
            boolean recovered = true;

            // quick_check is a faster check that skips verifying index content against tables; it
            // also returns ok when healthy, and a single other row makes the result false.
            try (SQLiteStatement stmt = getConnectionForThread().prepare("PRAGMA quick_check;")) {
                while (stmt.step()) {
                    String row = stmt.getText(0);
                    if (row != null && !row.equalsIgnoreCase("ok")) {
                        recovered = false;
                        Log.e(TAG, "checkAndRepairDatabase, quick_check, still bad: " + row);
                    }
                }
            }
            if (recovered) {
                Log.d(TAG, "checkAndRepairDatabase, SUCCESS, fixed");
                checkpointAndTruncateWAL();
                m_isUpgradeMode = m_isRepairing = false;
                return true;
            }
        } catch (Throwable e) {
            Log.exceptionLogAndSendToCrashService(TAG, "checkAndRepairDatabase, REINDEX/VACUUM", e);
        }

        Log.e(TAG, "checkAndRepairDatabase, repair FAILED, too much damage");
        m_isUpgradeMode = m_isRepairing = false;
        return false;
    }

    /**
     * Close DB
     */
    public synchronized void closeAllConnections() {
        Log.d(TAG, "closeAllConnections");
        // Iterating a synchronizedMap's entry set requires holding the map's own lock, and holding
        // it also keeps getConnectionForThread from adding a connection mid-loop. A close failure
        // is only logged and the map is cleared anyway, so the next getConnectionForThread on any
        // thread opens a fresh connection.
        synchronized (m_connectionCache) {
        for (Map.Entry<Thread, SQLiteConnection> entry : m_connectionCache.entrySet()) {
            try {
                if (entry.getValue() != null) {
                    entry.getValue().close();
                    Log.d(TAG, "closeAllConnections, thread: " + entry.getKey().getName());
                }
            } catch (Exception e) {
                Log.e(TAG, "closeAllConnections, thread: " + entry.getKey().getName(), e);
            }
        }
        m_connectionCache.clear();
        }
    }

    /**
     * Clear connection for this thread
     * */
    public void closeConnectionForCurrentThread() {
        Thread currentThread = Thread.currentThread();
        synchronized (m_connectionCache) {
            // The entry is removed before close, so even when close throws, this thread's next
            // call opens a new connection, which again runs the version check in createConnection.
            SQLiteConnection conn = m_connectionCache.remove(currentThread);
            if(conn != null) {
                try {
                    conn.close();
                    Log.d(TAG, "closeConnectionForCurrentThread: " + currentThread.getName());
                } catch (Exception e) {
                    Log.e(TAG, "closeConnectionForCurrentThread: " + currentThread.getName(), e);
                }
            }
        }
    }

    /**
     * Backup tables names
     * */
    public void copyTablesToBackupTables(SQLiteConnection db, List<String> tablesName) {
        Log.d(TAG, "copyTablesToBackup, tables: " + tablesName);
        // An empty list returns before any transaction is started.
        if(tablesName.isEmpty())
            return;

        int successCount = 0;
        boolean hasCriticalError = false;

        try {
            // One transaction spans every table's drop, create and copy.
            executeRawSQL(db, "BEGIN IMMEDIATE;"); // IMMEDIATE = take the write lock at once

            for (String oldTableName : tablesName) {
                try {
                    // The name is placed in a quoted literal as given, with no type filter; the
                    // CREATE statement of the first matching row is used.
                    String query = "SELECT sql FROM sqlite_master WHERE name='" + oldTableName + "'";
                    Log.d(TAG, "copyTablesToBackup: " + query);

                    try (SQLiteStatement stmt = db.prepare(query)) {
                        if (stmt.step()) {
                            String oldSql = stmt.getText(0);

                            if(!TextUtils.isEmpty(oldSql)) {
                                // Only the text before the first parenthesis is rewritten, so
                                // column definitions that mention the name are left alone.
                                // Example: CREATE TABLE notes (id INTEGER, body TEXT) becomes
                                // CREATE TABLE dbhelper_backup_notes (id INTEGER, body TEXT). A
                                // statement with no parenthesis gives -1 here and substring
                                // throws, which the per-table catch logs.
                                int pos = oldSql.indexOf("(");
                                String newTableName = BACKUP_TABLE_PREFIX + oldTableName;
                                oldSql = oldSql.substring(0, pos).replace(oldTableName, newTableName) + oldSql.substring(pos);

                                //Create backup table
                                executeRawSQL(db, "DROP TABLE IF EXISTS " + newTableName + ";");
                                // The DROP just before removes a backup left over from an earlier
                                // run, so this CREATE does not hit an existing table.
                                executeRawSQL(db, oldSql);

                                // copy data
                                executeRawSQL(db, "INSERT INTO " + newTableName + " SELECT * FROM " + oldTableName);
                                // SELECT * lines up columns by position because the backup was
                                // built from the same definition. The count rises once the
                                // statements are issued, whatever executeRawSQL returned for them.
                                successCount++;
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failing table is logged and skipped, and the remaining tables are still
                    // copied in the same transaction.
                    Log.exceptionLogAndSendToCrashService(TAG, "copyTablesToBackup [" + oldTableName + "]", e);
                }
            }

            executeRawSQL(db, "COMMIT;");
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "copyTablesToBackup, transaction", e);
            hasCriticalError = true;
        } finally {
            // Rollback runs only when an exception escapes the loop; executeRawSQL reports its own
            // errors by return value, so those do not reach this path.
            if(hasCriticalError) {
                try {
                    executeRawSQL(db, "ROLLBACK;");
                } catch (Exception e) {
                    Log.e(TAG, "copyTablesToBackup, rollback", e);
                }
            }
        }
        Log.d(TAG, "copyTablesToBackup, backuped tables: " + successCount);
    }

    /**
     * Execute complex command, create table command...
     * */
    @SuppressWarnings("UnusedReturnValue")
    public Throwable executeRawSQL(SQLiteConnection db, String sql) {
        Log.d(TAG, "executeRawSQL: " + sql);
        // Prepares and steps once, which suits statements that return no rows; for a query only
        // the first row is produced and then discarded. Every Throwable, including one from
        // prepare, is logged and returned, and null means success, which is how callers such as
        // attachDatabase and handleUpgrade test the outcome.
        try (SQLiteStatement stmt = db.prepare(sql)) {
            stmt.step();
        } catch (Throwable e) {
            Log.exceptionLogAndSendToCrashService(TAG, "executeRawSQL", e);
            return e;
        }
        return null;
    }

    /**
     * Defined tables to export file, creates file
     */
    public File exportTablesToNewFile(File targetFile, List<String> selectedTables) {
        Log.d(TAG, "exportTablesToNewFile: " + targetFile + ", tables: " + selectedTables);

        if (selectedTables == null || selectedTables.isEmpty()) {
            Log.e(TAG, "exportTablesToNewFile, no tables");
            return null;
        }

        // With any old file gone, the ATTACH below creates a new, empty database at that path.
        if(targetFile.exists())
            //noinspection ResultOfMethodCallIgnored
            targetFile.delete();

        String path = targetFile.getAbsolutePath();

        int success = 0;

        try {
            //Connects a new, empty SQLite file under the alias export_target
            String attachSql = "ATTACH DATABASE '" + path.replace("'", "''") + "' AS export_target;";
            // Each getConnectionForThread call here returns the same cached connection for this
            // thread, so the attach, the transaction and all copies share one connection.
            executeRawSQL(getConnectionForThread(), attachSql);

            // One transaction covers both the main and the attached database, so the copies commit
            // together.
            executeRawSQL(getConnectionForThread(), "BEGIN TRANSACTION;");

            for (String tableName : selectedTables) {
                // Null or blank names are skipped and are not counted as errors.
                if (tableName == null || tableName.trim().isEmpty()) continue;

                String sqlMaster = "SELECT sql FROM sqlite_master WHERE type='table' AND name=?;";
                try (SQLiteStatement stmtMaster = getConnectionForThread().prepare(sqlMaster)) {
                    stmtMaster.bindText(1, tableName);
                    if (stmtMaster.step()) {
                        //Creates a table in an external backup
                        String createTableSql = stmtMaster.getText(0);
                        if(createTableSql != null) {
                            // Example: CREATE TABLE notes (id INTEGER) becomes CREATE TABLE
                            // export_target.notes (id INTEGER), so the table is created in the
                            // attached file.
                            createTableSql = createTableSql.replace("CREATE TABLE " + tableName,
                                    "CREATE TABLE export_target." + tableName);

                            // These statements are prepared directly rather than through
                            // executeRawSQL, so a failure throws into the catch below, which rolls
                            // back and deletes the partial file.
                            try (SQLiteStatement exeSql2 = getConnectionForThread().prepare(createTableSql)) {
                                exeSql2.step();
                            }
                            //Transfers data from a main DB table to a table in an external backup
                            String insertSql = "INSERT INTO export_target." + tableName + " SELECT * FROM " + tableName + ";";
                            try (SQLiteStatement exeSql2 = getConnectionForThread().prepare(insertSql)) {
                                exeSql2.step();
                            }
                            // Counts tables created and filled; a name with no table row in
                            // sqlite_master is logged and not counted.
                            success++;
                            Log.d(TAG, "exportTablesToNewFile, exported: " + tableName);
                        }
                    } else {
                        Log.w(TAG, "exportTablesToNewFile, mising struct: " + tableName);
                    }
                }
            }

            executeRawSQL(getConnectionForThread(), "COMMIT;");

            Log.d(TAG, "exportTablesToNewFile, exported: " + success);

        } catch (Exception e) {
            // Failure returns null after the rollback and the removal of the target file; the
            // finally block then detaches the alias.
            executeRawSQL(getConnectionForThread(), "ROLLBACK;");
            Log.exceptionLogAndSendToCrashService(TAG, "exportTablesToNewFile, export", e);
            if(targetFile.exists())
                //noinspection ResultOfMethodCallIgnored
                targetFile.delete();
            return null;
        } finally {
            // Detach runs on success and on failure, so the export_target alias is free for the
            // next export on this thread.
            if (executeRawSQL(getConnectionForThread(), "DETACH DATABASE export_target;") == null)
                Log.d(TAG, "exportTablesToNewFile, detached: export_target");
        }
        Log.d(TAG, "exportTablesToNewFile, OK, result in: " + targetFile.getAbsolutePath());
        // The file is returned even when no table was exported; the success count is only logged.
        return targetFile;
    }

    /**
     * Get or create conn for thread
     * */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public SQLiteConnection getConnectionForThread() {
        Thread currentThread = Thread.currentThread();

        // Fast path without the map lock: the synchronized wrapper makes this single get safe, and
        // entries are only added under the current thread's own key.
        SQLiteConnection conn = m_connectionCache.get(currentThread);
        if (conn != null)
            return conn;

        synchronized (m_connectionCache) {
            // Holding the lock across the re-check, cleanup, open and put means only one thread at
            // a time opens a connection to this database.
            conn = m_connectionCache.get(currentThread);
            if (conn == null) {
                closeConnectionsOfFinishedThreads();
                conn = createConnection();
                // A failed open returns null without caching, so this thread's next call tries to
                // open again.
                if(conn != null) {
                    m_connectionCache.put(currentThread, conn);
                    Log.d(TAG, "getConnectionForThread: " + currentThread.getName());
                    logConnectionsThreads();
                }
            }
        }
        return conn;
    }

    private void closeConnectionsOfFinishedThreads() {
        // The only caller shown, getConnectionForThread, already holds the map lock, which
        // iterating a synchronizedMap requires. Entries of ended threads are removed through the
        // iterator and then closed, so their connections stay open until some thread opens a new
        // one.
        Iterator<Map.Entry<Thread, SQLiteConnection>> it = m_connectionCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Thread, SQLiteConnection> entry = it.next();
            if (!entry.getKey().isAlive()) {
                it.remove();
                try {
                    entry.getValue().close();
                } catch (Exception e) {
                    Log.e(TAG, "closeConnectionsOfFinishedThreads: " + entry.getKey().getName(), e);
                }
            }
        }
    }

    /**
     * Get tables name
     * */
    public List<String> getDBTableNames(SQLiteConnection db) {
        // Only type table rows are read, so views, indexes and triggers are not included.
        String sql = "SELECT name FROM sqlite_master WHERE type='table';";
        Log.d(TAG, "getDBTableNames: " + sql);
        List<String> tables = new ArrayList<>();
        try (SQLiteStatement stmt = db.prepare(sql)) {
            while (stmt.step()) {
                String table = stmt.getText(0);

                //skip disabled
                boolean blocked = false;
                for(String prefix : csDisabledTablePrefixes) {
                    // Example: sqlite_sequence, android_metadata and dbhelper_backup_notes are
                    // dropped and notes is kept; null or empty names are skipped as well.
                    if (TextUtils.isEmpty(table) || table.startsWith(prefix)) {
                        blocked = true;
                        break;
                    }
                }
                if(!blocked)
                    if (!TextUtils.isEmpty(table)) {
                        tables.add(table);
                    }
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getDBTableNames", e);
        }
        return tables;
    }

    /**
     * Get all database memory size
     */
    @SuppressWarnings("unused")
    public long getDatabaseTotalSize() {
        //There are more files, temp, wal...
        long totalCombinedSize = 0;
        try {
            File md = AppBase.getAppContext().getDatabasePath(m_dbName);
            if(md != null) {
                if(md.exists()) {
                    totalCombinedSize = md.length();
                    Log.d(TAG, "getDatabaseTotalSize: " + md.getName() + ", " + HFileSystem.readableFileSize(md.length()));
                }

                // Adds the rollback journal, WAL and shared-memory files kept next to the main
                // file; a file that does not exist adds nothing. Example: main 400 KB plus -wal 64
                // KB and -shm 32 KB gives 496 KB.
                String[] auxiliaryExtensions = {"-journal", "-wal", "-shm"};
                String dbPath = md.getAbsolutePath();

                for (String ext : auxiliaryExtensions) {
                    File auxFile = new File(dbPath + ext);
                    if (auxFile.exists()) {
                        totalCombinedSize += auxFile.length();
                        Log.d(TAG, "getDatabaseTotalSize: " + auxFile.getName() + ", " + HFileSystem.readableFileSize(auxFile.length()));
                    }
                }
            }
        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "getDatabaseTotalSize", e);
        }
        return totalCombinedSize;
    }

    /**
     * Get DB version
     * @return 0 when DB is just born
     * */
    public int getDatabaseVersion(SQLiteConnection db) {
        int currentVersion = 0;
        try (SQLiteStatement stmt = db.prepare("PRAGMA user_version;")) {
            if (stmt.step()) {
                // user_version is a 32-bit value in SQLite, so the cast from long keeps it intact.
                currentVersion = (int) stmt.getLong(0);
            }
        } catch (Exception e) {
            // A failure is logged and leaves 0, the same result as a new database.
            Log.e(TAG, "getDatabaseVersion", e);
        }
        return currentVersion;
    }

    /**
     * Get SQLite version
     */
    public String getEngineVersion() {
        // Reports the version of the SQLite library bundled with the driver, which can differ from
        // the one on the device; the result is null if the query fails or no connection opens.
        String sql = "SELECT sqlite_version();";

        String version = null;
        try (SQLiteStatement stmt = getConnectionForThread().prepare(sql)) {
            if (stmt.step()) {
                version = stmt.getText(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getEngineVersion", e);
        }
        return version;
    }

    /**
     * List opened connections
     * */
    public void logConnectionsThreads() {
        int useCount = 0;
        final ArrayList<String> sConn = new ArrayList<>();
        try {
            // Iterates without taking the map lock itself; the call from getConnectionForThread
            // already holds it. Threads with an empty name are left out of both the count and the
            // list.
            for (Map.Entry<Thread, SQLiteConnection> entry : m_connectionCache.entrySet()) {
                if (entry.getKey() != null && !TextUtils.isEmpty(entry.getKey().getName())) {
                    sConn.add(entry.getKey().getName());
                    useCount++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "logConnectionsThreads", e);
        }

        if(useCount > 0)
            Log.d(TAG, "logConnectionsThreads: " + useCount + ", " + sConn);

    }

    /**
     * Erase DB file
     */
    public synchronized void removeDatabaseCompletely() {
        Log.d(TAG, "removeDatabaseCompletely");
        // Connections are closed first so no cached connection holds the files open during
        // deletion. The manager stays registered in getInstance's map, so the next
        // getConnectionForThread opens a new empty file, reads version 0 and runs the create
        // commands.
        closeAllConnections();
        File dbFile = AppBase.getAppContext().getDatabasePath(m_dbName);
        if(dbFile.exists())
            //noinspection ResultOfMethodCallIgnored
            dbFile.delete();
        //delete temporary files
        new File(dbFile.getPath() + "-wal").delete();
        // The results of these deletions are not checked, so a missing file is simply passed over.
        new File(dbFile.getPath() + "-shm").delete();
    }

    /**
     * Restore data to new tables, drop old tables
     * */
    public void restoreTablesData(SQLiteConnection db, List<String> tables) {
        Log.d(TAG, "restoreTablesData, tables: " + tables);
        boolean hasCardinalErrors = false;
        // These names are read after the upgrade commands ran, so they reflect the new schema,
        // while tables holds the names from before the upgrade.
        List<String> dbTables = getDBTableNames(db);
        int successCount = 0;

        try {
            executeRawSQL(db, "BEGIN IMMEDIATE;");

            String backupTable, table;
            for (String tableName : tables) {
                try {
                    table = tableName;
                    backupTable = BACKUP_TABLE_PREFIX + tableName;

                    // A table the upgrade removed has nothing to receive its data, so only its
                    // backup is dropped.
                    if(!dbTables.contains(table)) {
                        Log.d(TAG, "restoreTablesData [" + tableName + "], old table: " + backupTable + " - should not exist, drop");
                        executeRawSQL(db, "DROP TABLE IF EXISTS " + backupTable);
                        continue;
                    }

                    // Get columns of backup and new table
                    List<String> oldColumns = getTableColumnNames(db, backupTable);
                    List<String> newColumns = getTableColumnNames(db, table);

                    // Common columns
                    oldColumns.retainAll(newColumns);

                    // retainAll keeps the backup's column order, limited to names also in the new
                    // table. Example: backup [id, title, old_flag] and new [id, title, created]
                    // give [id, title]; created gets its column default and old_flag's data is not
                    // carried over.
                    if(oldColumns.isEmpty()) {
                        Log.d(TAG, "restoreTablesData [" + tableName + "], old table: " + backupTable + " - no common columns, drop");
                        executeRawSQL(db, "DROP TABLE IF EXISTS " + backupTable);
                        continue;
                    }

                    String backupColumns = String.join(", ", oldColumns);
                    // With [id, title] this builds INSERT OR IGNORE INTO notes (id, title) VALUES
                    // (?, ?); and SELECT id, title FROM dbhelper_backup_notes; so select column i
                    // matches bind index i + 1. OR IGNORE skips a backup row that clashes with a
                    // unique or primary key value already in the new table.
                    String insertSql = "INSERT OR IGNORE INTO " + tableName +
                            " (" + backupColumns + ") VALUES (" +
                            String.join(", ", Collections.nCopies(oldColumns.size(), "?")) + ");";

                    String backupSql = "SELECT " + backupColumns + " FROM "  + backupTable + ";";

                    Log.d(TAG, "restoreTablesData [" + tableName + "]: " + backupSql);
                    Log.d(TAG, "restoreTablesData [" + tableName + "]: " + insertSql);

                    // Prepare
                    try (SQLiteStatement insertStmt = db.prepare(insertSql);
                         SQLiteStatement selectStmt = db.prepare(backupSql)) {

                        long rows = 0;

                        while (selectStmt.step()) {
                            insertStmt.clearBindings();

                            for (int i = 0; i < oldColumns.size(); i++) {
                                // The codes are SQLite's storage classes: 1 integer, 2 float, 3
                                // text, 4 blob, 5 null; reading and binding each value by its own
                                // class carries it over without conversion.
                                int type = selectStmt.getColumnType(i);
                                int bindIndex = i + 1;

                                switch (type) {
                                    case 1: // INTEGER
                                        insertStmt.bindLong(bindIndex, selectStmt.getLong(i));
                                        break;

                                    case 2: // FLOAT
                                        insertStmt.bindDouble(bindIndex, selectStmt.getDouble(i));
                                        break;

                                    case 4: // blob
                                        byte[] blob = selectStmt.getBlob(i);
                                        if (blob != null)
                                            insertStmt.bindBlob(bindIndex, blob);
                                        else
                                            insertStmt.bindNull(bindIndex);
                                        break;

                                    case 5: // nul
                                        insertStmt.bindNull(bindIndex);
                                        break;

                                    default: // 3 TEXT
                                        String textVal = selectStmt.getText(i);
                                        // Only missing text is written as NULL; empty strings
                                        // are kept as they are.
                                        if (textVal != null)
                                            insertStmt.bindText(bindIndex, textVal);
                                        else
                                            insertStmt.bindNull(bindIndex);
                                        break;
                                }
                            }

                            // The reset after each step lets the same prepared insert run for the
                            // next row, and clearBindings above keeps no value from the previous
                            // row. The rows count includes rows that OR IGNORE skipped.
                            // A row whose insert throws is logged and skipped, and the
                            // remaining rows of this table are still copied.
                            try {
                                insertStmt.step();
                            } catch (Exception e) {
                                Log.exceptionLogAndSendToCrashService(TAG, "restoreTablesData [" + tableName + "] row", e);
                                try {
                                    insertStmt.reset();
                                } catch (Exception ignored) {}
                                continue;
                            }
                            insertStmt.reset();
                            rows++;
                        }
                        // The backup is dropped once every row has been stepped through, even if
                        // some rows were skipped.
                        Log.d(TAG, "restoreTablesData [" + tableName + "], inserted rows: " + rows);
                        // Delete temporary backup table
                        executeRawSQL(db, "DROP TABLE IF EXISTS " + backupTable);
                        successCount++;
                    }

                } catch (Exception e) {
                    // If preparing either statement fails, the backup table stays in the file;
                    // copyTablesToBackupTables drops it before the next backup of that table.
                    Log.exceptionLogAndSendToCrashService(TAG, "restoreTablesData [" + tableName + "] failed", e);
                }
            }

            // Complete transaction
            executeRawSQL(db, "COMMIT;");

        } catch (Exception e) {
            Log.exceptionLogAndSendToCrashService(TAG, "restoreTablesData, transaction failed", e);
            hasCardinalErrors = true;
        } finally {
            // As in copyTablesToBackupTables, rollback runs only when an exception escapes; errors
            // that executeRawSQL returns do not reach this path.
            if(hasCardinalErrors) {
                try {
                    executeRawSQL(db, "ROLLBACK;");
                } catch (Exception e) {
                    Log.e(TAG, "restoreTablesData, rollback failed", e);
                }
            }
        }
        Log.d(TAG, "restoreTablesData, restored tables: " + successCount);
    }
}
