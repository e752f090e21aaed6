package net.lormelix.util.db;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteDriver;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.AndroidSQLiteDriver;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;

import j$.util.DesugarCollections;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.HFileSystem;
import net.lormelix.util.HSettings;
import net.lormelix.util.Log;

import unnamed.LockScope;

/**
 * This class creates and handles database manager. 
 * If upgrade of tables needed, it creates backup tables, then creates new tables and restores data into them.
 */

@SuppressWarnings("SameParameterValue, WeakerAccess")
public class DBManager{
    private static final String TAG = "DBManager";

    /**
     * The flag and its start time are kept in HSettings. The time lets isUpgradeMode treat a flag
     * older than five minutes as stale.
     */
    private static final String PREF_IS_UPGRADE_MODE = "DBManager_is_upgrade_mode";
    private static final String PREF_IS_UPGRADE_MODE_TIME = "DBManager_is_upgrade_mode_time";
    /**
     * logAndSendIfNeeded reports again only after SENT_THROWABLES_INTERVAL_MINUTES have passed
     * since this time.
     */
    private static final String PREF_LAST_THROWABLE_SENT = "DBManager_last_throwable_sent"; //long, time
    /**
     * Written by checkAndRepairDatabaseStatusSave and read back by getLastCheckAndRepairStatus.
     */
    private static final String PREF_LAST_CHECK_IS_OK = "DBManager_last_check_is_ok"; //boolean
    private static final String PREF_LAST_CHECK_TIME = "DBManager_last_check_time";
    /**
     * Backup name is this prefix plus the table name, e.g. notes becomes dbhelper_backup_notes.
     * The prefix is also in DISABLED_PREFIXES, so backups are never listed as user tables or
     * backed up again.
     */
    private static final String BACKUP_TABLE_PREFIX = "dbhelper_backup_";

    /**
     * getDBTableNames skips any table whose name starts with one of these. Metadata and backup
     * tables are therefore never copied, restored or dropped through that list.
     */
    private static final String[] DISABLED_PREFIXES = {
            "android_metadata",
            "sqlite_",
            BACKUP_TABLE_PREFIX
    };
    /**
     * 7*24*60 = 10080 minutes, one week. logAndSendIfNeeded multiplies it by 60*1000, giving
     * 604,800,000 ms, which still fits in an int.
     */
    private static final int SENT_THROWABLES_INTERVAL_MINUTES = 7*24*60;

    private final String dbName;
    /**
     * Target user_version. createCommands run when the file reports version 0, and upgradeCommands
     * run when the version differs in either direction.
     */
    private final int dbVersion;
    private final List<String> createCommands;
    private final List<String> upgradeCommands;
    /**
     * Only the first getInstance call for a name supplies version and commands. Later calls with
     * the same name get the cached instance whatever arguments they pass.
     */
    private static final Map<String, DBManager> instances = new HashMap<>();//key: dbName
    /**
     * Static, so it is shared by every DBManager instance. Fair mode hands the lock to waiting
     * threads in arrival order.
     */
    static final ReentrantLock writeLock = new ReentrantLock(true); // fair

    /**
     * Single calls are guarded by the synchronized map, but every iteration is wrapped in
     * synchronized(connectionCache). Entries of threads that have ended are closed the next time a
     * connection is created.
     */
    private final Map<Thread, SQLiteConnection> connectionCache = //key is current thread that hold connection
            DesugarCollections.synchronizedMap(new HashMap<Thread, SQLiteConnection>());
    /**
     * Static and changed only inside the static synchronized logAndSendIfNeeded. It collects
     * counts between two reports and is emptied after each report.
     */
    private static final Map<String, Integer> lastThrowables = new HashMap<>(); //throwables from last time, key: tag + getMessage, value: count


    /**
     * Private, so instances come only from getInstance. The command lists are stored as given.
     */
    private DBManager(String dbName, int dbVersion, List<String> createCommands, List<String> upgradeCommands){
        Log.d(TAG, "construct: " + dbName);

        this.dbName = dbName;
        this.dbVersion = dbVersion;
        this.createCommands = createCommands;
        this.upgradeCommands = upgradeCommands;
    }

    /**
     * Called from getConnectionForThread while the map monitor is already held. Entries are
     * removed through the iterator so the loop can continue. A close failure is only logged, and
     * the entry stays removed.
     */
    private void closeConnectionsOfDeadThreads(){
        synchronized(connectionCache){
            Iterator<Map.Entry<Thread, SQLiteConnection>> it = connectionCache.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<Thread, SQLiteConnection> entry = it.next();
                if(!entry.getKey().isAlive()){
                    SQLiteConnection connection = entry.getValue();
                    String threadName = entry.getKey().getName();
                    it.remove();
                    try{
                        if(connection != null)
                            connection.close();
                    }catch(Exception e){
                        logAndSendIfNeeded("closeConnectionsOfDeadThreads, thread: " + threadName, e, false);
                    }
                }
            }
        }
    }

    private void checkAndRepairDatabaseStatusSave(boolean isOk){
        HSettings.putBoolean(PREF_LAST_CHECK_IS_OK, isOk);
        HSettings.putLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis());
    }

    private boolean checkpointAndTruncateWAL(SQLiteConnection connection){
        //moves WAL content into the main db file and truncates WAL
        Log.d(TAG, "checkpointAndTruncateWAL");
        try{
            try(SQLiteStatement s = connection.prepare("PRAGMA wal_checkpoint(TRUNCATE);")){
                if(s.step()){
                    final long status = s.getLong(0); // busy flag, 0 if checkpoint completed
                    if(status != 0)
                        Log.w(TAG, "checkpointAndTruncateWAL: busy, status: " + status);
                    else{
                        Log.d(TAG, "checkpointAndTruncateWAL: SUCCESS, CLEARED");
                        return true;
                    }
                }
            }
        }catch(Throwable t){
            logAndSendIfNeeded("checkpointAndTruncateWAL", t, false);
        }
        return false;
    }

    private SQLiteConnection configureConnection(SQLiteConnection connection, SQLiteDriver driver){
        Log.d(TAG, "configureConnection: " + driver.getClass().getSimpleName());
        try {
            executeRawSQL(connection, "PRAGMA journal_mode = WAL;");
            executeRawSQL(connection, "PRAGMA synchronous = NORMAL;"); //safe enough in WAL
            executeRawSQL(connection, "PRAGMA busy_timeout = 10000;");

            // A new, empty database file reports user_version 0, which is why 0 leads to
            // handleCreate.
            final int currentVer = getDatabaseVersion(connection);
            Log.d(TAG, "configureConnection, db ver current: " + currentVer + ", target: " + dbVersion);
            if(!isUpgradeMode()){
                if(currentVer == 0){
                    try(LockScope ignored = new LockScope(writeLock)){
                        handleCreate(connection);
                    }
                }else if(currentVer < dbVersion){
                    try(LockScope ignored = new LockScope(writeLock)){
                        handleUpgrade(connection, currentVer, dbVersion); //upgrade
                    }
                }else if(currentVer > dbVersion){
                    try(LockScope ignored = new LockScope(writeLock)){
                        handleDowngrade(connection, currentVer, dbVersion); //downgrade
                    }
                }
            }

            Log.d(TAG, "configureConnection, OK");
        }catch(Exception e){
            logAndSendIfNeeded("configureConnection", e, false);
        }
        return connection;
    }

    /**
     * Creates connection with bundled SQLiteDriver, falls back to system AndroidSQLiteDriver if it fails
     */
    private SQLiteConnection createConnection(){
        // The file is the app's database path for dbName. Throwable is caught so that an Error
        // from a missing native library also triggers the fallback. The result is null only when
        // both drivers fail to open, because configureConnection does not throw.
        Log.d(TAG, "createConnection");
        File dbFile = AppBase.getAppContext().getDatabasePath(dbName);
        try{
            SQLiteDriver driver = new BundledSQLiteDriver();
            return configureConnection(driver.open(dbFile.getAbsolutePath()), driver);
        }catch(Throwable t){
            Log.e(TAG, "createConnection, JNI BundledSQLiteDriver not present", t);
            try{
                Log.w(TAG, "createConnection, fallback to system AndroidSQLiteDriver...");
                SQLiteDriver driver = new AndroidSQLiteDriver();
                return configureConnection(driver.open(dbFile.getAbsolutePath()), driver);
            }catch(Throwable tt){
                logAndSendIfNeeded("createConnection, critical, both drivers failed", tt, false);
            }
        }
        return null;
    }

    /**
     * Synchronized on the class, so two threads asking for the same name at once get one instance.
     */
    public static synchronized DBManager getInstance(String dbName, int dbVersion,
                                                     List<String> createCommands, List<String> upgradeCommands){
        DBManager dbManager = instances.get(dbName);
        if(dbManager == null){
            dbManager = new DBManager(dbName, dbVersion, createCommands, upgradeCommands);
            instances.put(dbName, dbManager);
        }
        return dbManager;
    }

    /**
     * Before any check has run the stored time is 0, and the result (true, 0) reports OK.
     * Otherwise it returns the stored flag with the check time in milliseconds.
     */
    public static Pair<Boolean, Long> getLastCheckAndRepairStatus(){
        long time = HSettings.getLong(PREF_LAST_CHECK_TIME, 0);
        if(time == 0)
            return new Pair<>(true, 0L);
        else
            return new Pair<>(HSettings.getBoolean(PREF_LAST_CHECK_IS_OK, true), time);
    }

    private List<String> getTableColumnNames(SQLiteConnection connection, String tableName){
        // Double quotes in the name are doubled so it stays one quoted identifier, e.g. a"b
        // becomes "a""b". Each table_info row has cid, name, type and so on, in that order.
        String sql = "PRAGMA table_info(\"" + tableName.replace("\"", "\"\"") + "\");";
        Log.d(TAG, "getTableColumnNames [" + tableName + "]: " + sql);
        List<String> colNames = new ArrayList<>();
        try{
            try(SQLiteStatement s = connection.prepare(sql)){
                while(s.step()){
                    String colName = s.getText(1); //name column, 1 in table_info
                    if(!TextUtils.isEmpty(colName))
                        colNames.add(colName);
                }
            }
        }catch(Exception e){
            // On error the list holds whatever columns were read before the failure, possibly
            // none.
            logAndSendIfNeeded("getTableColumnNames [" + tableName + "]", e, false);
        }
        return colNames;
    }
    
    /**
     * Upgrade mode is on during creation, so connections opened meanwhile skip their own version
     * check. Command results are not inspected, and user_version is written after the last command
     * has run.
     */
    private void handleCreate(SQLiteConnection connection){
        Log.d(TAG, "handleCreate");
        setUpgradeMode(true);
        if(createCommands != null && !createCommands.isEmpty())
            for(String cmd : createCommands)
                executeRawSQL(connection, cmd);
        setDatabaseVersion(connection, dbVersion); //set version after commands executed
        setUpgradeMode(false);
    }

    /**
     * A downgrade, e.g. 6 => 4, takes the same backup, upgradeCommands and restore path. The same
     * upgradeCommands must therefore produce the target schema from both older and newer files.
     */
    private void handleDowngrade(SQLiteConnection connection, int fromVersion, int toVersion){
        Log.d(TAG, "handleDowngrade (" + fromVersion + " => " + toVersion + ")");
        //downgrade is handled the same way as upgrade
        handleUpgrade(connection, fromVersion, toVersion);
    }

    /**
     * Upgrade order: copy every user table into a backup table, run upgradeCommands, copy the
     * shared columns back, then write user_version. The version is written only after every
     * upgrade command and the restore succeed.
     */
    private void handleUpgrade(SQLiteConnection connection, int fromVersion, int toVersion){
        Log.d(TAG, "handleUpgrade (" + fromVersion + " => " + toVersion + ")");
        setUpgradeMode(true);
        try{
            // Toasts must be shown on the main thread, so they are posted to the main looper with
            // a 200 ms delay.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> Toast.makeText(AppBase.getAppContext(), R.string.sync_in_progress, Toast.LENGTH_LONG).show(), 200);
            // The return value is unused; the call only logs the sizes of the database files
            // before the upgrade.
            getDatabaseTotalSize();
            // Taken before the upgrade commands run, so this list names the old tables.
            // restoreTablesData matches backups against it.
            List<String> allTables = getDBTableNames(connection);
            // If the backup fails, no upgrade command runs and user_version is unchanged. Upgrade
            // mode is then cleared, so the next new connection tries again.
            if(copyTablesToBackupTables(connection, allTables)){
                boolean upgradeFailed = false;
                // Stops at the first command that returns a throwable. The remaining commands are
                // skipped, but the restore below still runs so the data returns to whatever tables
                // exist.
                if(upgradeCommands != null && !upgradeCommands.isEmpty())
                    for(String cmd : upgradeCommands){
                        if(executeRawSQL(connection, cmd) != null){
                            upgradeFailed = true;
                            break;
                        }
                    }
                //if tables now ok and data must be copied back
                handler.postDelayed(() -> Toast.makeText(AppBase.getAppContext(), R.string.restoring, Toast.LENGTH_LONG).show(), 200);
                // The restore runs before upgradeFailed is tested. The version is written only
                // when the restore and every command succeeded.
                if(restoreTablesData(connection, allTables) && !upgradeFailed){
                    setDatabaseVersion(connection, toVersion); //set version after commands executed
                    // Upgrade mode is cleared before removeBackupTables because that method drops
                    // nothing while the flag is set.
                    setUpgradeMode(false);
                    removeBackupTables(connection);
                    // The backup copies and drops grew the WAL, so it is checkpointed and
                    // truncated here.
                    checkpointAndTruncateWAL(connection); //wal truncate
                    getDatabaseTotalSize();
                    handler.postDelayed(() -> Toast.makeText(AppBase.getAppContext(), R.string.completed_successfully, Toast.LENGTH_LONG).show(), 200);
                    return;
                }
            }
        }catch(Throwable t){
            logAndSendIfNeeded("handleUpgrade", t, false);
        }
        // Reached on every failure path. Clearing the flag lets later connections retry at once
        // instead of waiting out the five-minute expiry.
        setUpgradeMode(false);
    }

    /**
     * Returns true only for a flag set within the last 300,000 ms. For example, a flag set six
     * minutes ago is cleared here as a side effect, and the method returns false. A set flag with
     * time 0 also counts as stale.
     */
    public static boolean isUpgradeMode(){
        if(HSettings.getBoolean(PREF_IS_UPGRADE_MODE, false)){
            if(HSettings.getLong(PREF_IS_UPGRADE_MODE_TIME, 0) < System.currentTimeMillis() - (5*60000)){ //older than 5mins in upgrade mode
                Log.w(TAG, "isUpgradeMode too long, remove");
                setUpgradeMode(false);
                return false;
            }else{
                Log.w(TAG, "WARNING! is upgrade mode");
                return true;
            }
        }
        return false;
    }

    /**
     * Counts each distinct tag-plus-message key. With no forced send and a report less than a week
     * old, the error is only logged and counted. Example: a first error after a quiet week sends
     * the counts map and this throwable, then stores the time and clears the counts; the same
     * error two minutes later is only logged.
     */
    public static synchronized void logAndSendIfNeeded(String tag, Throwable t, boolean forceSend){
        if(t == null)
            return;
        String key = tag + ": " + t.getMessage();
        if(TextUtils.isEmpty(key))
            return;
        Integer count = lastThrowables.getOrDefault(key, 0);
        lastThrowables.put(key, ++count);
        if(forceSend || HSettings.getLong(PREF_LAST_THROWABLE_SENT, 0) < System.currentTimeMillis() - (SENT_THROWABLES_INTERVAL_MINUTES*(60*1000))){
            Log.logToCrashServiceIfNeeded(TAG, "lastThrowables: " + lastThrowables);
            Log.exceptionLogAndSendToCrashService(TAG, tag, t);
            HSettings.putLong(PREF_LAST_THROWABLE_SENT, System.currentTimeMillis());
            lastThrowables.clear();
        }else
            Log.e(TAG, tag, t);
    }

    /**
     * Errors are logged and not returned, so callers cannot see whether the version was written.
     */
    private void setDatabaseVersion(SQLiteConnection connection, int version){
        try{
            try(SQLiteStatement s = connection.prepare("PRAGMA user_version = " + version + ";")){
                s.step();
                Log.d(TAG, "setDatabaseVersion: " + version);
            }
        }catch(Exception e){
            logAndSendIfNeeded("setDatabaseVersion", e, false);
        }
    }

    private static void setUpgradeMode(boolean upgradeMode){
        HSettings.putBoolean(PREF_IS_UPGRADE_MODE, upgradeMode);
        // The time is stored as 0 when the mode is switched off.
        HSettings.putLong(PREF_IS_UPGRADE_MODE_TIME, upgradeMode ? System.currentTimeMillis() : 0);
    }

    /**
     * Returns true only when ATTACH runs without a throwable. An attachment belongs to one
     * connection, so the alias is visible only on the calling thread's connection. The alias is
     * inserted unquoted and must be a plain identifier.
     */
    public boolean attachDatabase(File dbFile, String alias){
        if(dbFile == null || !dbFile.exists()){
            Log.e(TAG, "attachDatabase, db not exists: " + dbFile);
            return false;
        }
        if(alias == null || alias.trim().isEmpty()){
            Log.e(TAG, "attachDatabase, empty alias");
            return false;
        }

        String absolutePath = dbFile.getAbsolutePath();
        Log.d(TAG, "attachDatabase: " + absolutePath + ", alias: " + alias);

        //quotes in path escaped for SQL string literal
        String sql = "ATTACH DATABASE '" + absolutePath.replace("'", "''") + "' AS " + alias + ";";
        SQLiteConnection connection = getConnectionForThread();
        if(executeRawSQL(connection, sql) == null){
            Log.d(TAG, "attachDatabase, OK: " + alias);
            return true;
        }
        return false;
    }

    /**
     * Checks for errors in DB structure and tries to repair if failed
     * @return true if OK
     */
    public synchronized boolean checkAndRepairDatabase(){
        // Synchronized on the instance, so only one check or repair runs per database at a time.
        Log.d(TAG, "checkAndRepairDatabase");
        //we must be sure no shared resources are holded
        while(writeLock.isHeldByCurrentThread() && writeLock.getHoldCount() > 0){
            writeLock.unlock();
        }
        // The flag is cleared first because closeAllConnections does nothing while it is set.
        // Closing every connection makes the check run on a freshly opened one.
        setUpgradeMode(false);
        closeAllConnections();
        //check by query
        boolean isMalformed = false;
        try{
            SQLiteConnection connection = getConnectionForThread();
            // integrity_check(10) reports at most 10 problems, and a healthy file returns one row
            // "ok". Any other row, or an exception such as a null connection, marks the file
            // malformed.
            try(SQLiteStatement s = connection.prepare("PRAGMA integrity_check(10);")){
                while(s.step()){
                    String msg = s.getText(0);
                    Log.d(TAG, "checkAndRepairDatabase, row: " + msg);
                    if(!TextUtils.isEmpty(msg) && !msg.equalsIgnoreCase("ok"))
                        isMalformed = true;
                }
            }
        }catch(Exception e){
            Log.e(TAG, "checkAndRepairDatabase, PRAGMA integrity_check", e);
            isMalformed = true;
        }
        if(!isMalformed){
            Log.d(TAG, "checkAndRepairDatabase, integrity OK");
            // On success the WAL is folded in and the connections are closed again, so other
            // threads reopen fresh ones.
            checkpointAndTruncateWAL(getConnectionForThread());
            closeAllConnections();
            checkAndRepairDatabaseStatusSave(true); //OK
            return true;
        }
        //corrupted database, try to make repair mode and rebuild tables
        try(LockScope ignored = new LockScope(writeLock)){
            Log.w(TAG, "checkAndRepairDatabase, malformed, trying repair...");

            // Upgrade mode also makes connections opened during the repair skip create and
            // upgrade.
            setUpgradeMode(true); //we are fixing database, so lock
            try{
                // REINDEX rebuilds indexes and VACUUM rewrites the file. Their results are not
                // inspected, because the quick_check below decides the outcome.
                executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = ON;");

                Log.d(TAG, "checkAndRepairDatabase, REINDEX...");
                executeRawSQL(getConnectionForThread(), "REINDEX;");

                Log.d(TAG, "checkAndRepairDatabase, VACUUM...");
                executeRawSQL(getConnectionForThread(), "VACUUM;");

                // Turn off writable_schema
                executeRawSQL(getConnectionForThread(), "PRAGMA writable_schema = OFF;");

                // Peforming same check again
                Log.d(TAG, "checkAndRepairDatabase, checking again...");
                boolean stillBroken = false;
                // quick_check is a faster form of integrity_check. Any row other than "ok" means
                // the repair did not work.
                try(SQLiteStatement s = getConnectionForThread().prepare("PRAGMA quick_check;")){
                    while(s.step()){
                        String msg = s.getText(0);
                        if(!TextUtils.isEmpty(msg) && !msg.equalsIgnoreCase("ok")){
                            Log.e(TAG, "checkAndRepairDatabase, quick_check, still bad: " + msg);
                            stillBroken = true;
                        }
                    }
                }
                if(!stillBroken){
                    Log.d(TAG, "checkAndRepairDatabase, SUCCESS, fixed");
                    checkpointAndTruncateWAL(getConnectionForThread());
                    setUpgradeMode(false);
                    closeAllConnections();
                    checkAndRepairDatabaseStatusSave(true); //OK
                    return true;
                }
            }catch(Throwable t){
                // forceSend is true, so a repair failure is reported at once regardless of the
                // weekly interval.
                logAndSendIfNeeded("checkAndRepairDatabase, REINDEX/VACUUM", t, true);
            }
            Log.e(TAG, "checkAndRepairDatabase, repair FAILED, too much damage");
            // The flag is cleared before closeAllConnections for the same reason as at the start,
            // and the failed result is saved.
            setUpgradeMode(false);
            closeAllConnections();
            checkAndRepairDatabaseStatusSave(false); //NOT OK
            return false;
        }
    }

    /**
     * Closes all opened connections on all threads.
     */
    public synchronized void closeAllConnections(){
        // Returns without closing anything while upgrade mode is set, because the upgrading thread
        // is using its connection. The cache is left unchanged in that case.
        Log.d(TAG, "closeAllConnections");
        if(isUpgradeMode())
            return; //connections used
        synchronized(connectionCache){
            for(Map.Entry<Thread, SQLiteConnection> entry : connectionCache.entrySet()){
                try{
                    if(entry != null && entry.getValue() != null){
                        entry.getValue().close();
                        Log.d(TAG, "closeAllConnections, thread: " + entry.getKey().getName());
                    }
                }catch(Exception e){
                    logAndSendIfNeeded("closeAllConnections, thread: " + entry.getKey().getName(), e, false);
                }
            }
            // The map is cleared after the loop; removing entries inside a for-each over entrySet
            // would throw ConcurrentModificationException.
            connectionCache.clear();
        }
    }

    /**
     * Closes only the calling thread's entry and does nothing if it has none. The next
     * getConnectionForThread on this thread opens a new connection.
     */
    public void closeConnectionForCurrentThread(){
        Thread thread = Thread.currentThread();
        synchronized(connectionCache){
            SQLiteConnection connection = connectionCache.remove(thread);
            try{
                if(connection != null){
                    connection.close();
                    Log.d(TAG, "closeConnectionForCurrentThread: " + thread.getName());
                }
            }catch(Exception e){
                logAndSendIfNeeded("closeConnectionForCurrentThread: " + thread.getName(), e, false);
            }
        }
    }

    /**
     * Every copy runs inside one BEGIN IMMEDIATE transaction, which takes the write lock at its
     * start. An empty list returns false, so handleUpgrade runs no upgrade commands when the
     * database has no user tables. A failure on any table or at COMMIT leads to ROLLBACK and
     * false.
     */
    public boolean copyTablesToBackupTables(SQLiteConnection connection, List<String> tableNames){
        Log.d(TAG, "copyTablesToBackup, tables: " + tableNames);
        if(tableNames.isEmpty())
            return false;
        // A failure on any table, a failed COMMIT or an exception outside the loop makes this
        // return false.
        boolean hadErrors = false;
        Throwable lastTransactionThrowable = null;
        int createdTables = 0;
        try{
            executeRawSQL(connection, "BEGIN IMMEDIATE;");
            for(String tableName : tableNames){
                String sql = "SELECT sql FROM sqlite_master WHERE name='" + tableName + "'";
                Log.d(TAG, "copyTablesToBackup: " + sql);
                try(SQLiteStatement s = connection.prepare(sql)){
                    if(s.step()){
                        String createSql = s.getText(0); //sql column
                        if(!TextUtils.isEmpty(createSql)){
                            // Only the text before the first "(" is renamed, so column definitions
                            // stay intact. Example: "CREATE TABLE notes (id INTEGER)" becomes
                            // "CREATE TABLE dbhelper_backup_notes (id INTEGER)".
                            int index = createSql.indexOf("(");
                            String backupTableName = BACKUP_TABLE_PREFIX + tableName;
                            // A backup left from an earlier failed run is dropped first, so the
                            // CREATE below does not fail on an existing name.
                            executeRawSQL(connection, "DROP TABLE IF EXISTS " + backupTableName + ";");
                            Throwable backupThrowable = executeRawSQL(connection, createSql.substring(0, index).replace(tableName, backupTableName) + createSql.substring(index));
                            if(backupThrowable == null)
                                backupThrowable = executeRawSQL(connection, "INSERT INTO " + backupTableName + " SELECT * FROM " + tableName);
                            if(backupThrowable != null)
                                hadErrors = true;
                            else
                                createdTables++;
                        }
                    }
                }catch(Exception e){
                    hadErrors = true;
                    logAndSendIfNeeded("copyTablesToBackup [" + tableName + "]", e, false);
                }
            }
            //finish
            lastTransactionThrowable = executeRawSQL(connection, "COMMIT;");
            // A failed COMMIT also counts as an error and leads to the rollback below.
            hadErrors |= (lastTransactionThrowable != null);
        }catch(Exception e){
            hadErrors = true;
            logAndSendIfNeeded("copyTablesToBackup, transaction", e, false);
        }
        if(!hadErrors){
            Log.d(TAG, "copyTablesToBackup, backuped tables: " + createdTables);
            return true;
        }else{
            if(lastTransactionThrowable != null)
                logAndSendIfNeeded("copyTablesToBackup, commit failed", lastTransactionThrowable, false);

            try{ // rollback on error
                executeRawSQL(connection, "ROLLBACK;");
            }catch(Exception e){
                logAndSendIfNeeded("copyTablesToBackup, rollback", e, false);
            }
        }
        return false;
    }

    /**
     * DETACH works per connection, so it must run on the thread whose connection did the ATTACH.
     */
    public boolean detachDatabase(String alias){
        if (alias == null || alias.trim().isEmpty()){
            Log.e(TAG, "detachDatabase, empty alias");
            return false;
        }

        Log.d(TAG, "detachDatabase: " + alias);
        String sql = "DETACH DATABASE " + alias + ";";
        SQLiteConnection connection = getConnectionForThread();
        if(executeRawSQL(connection, sql) == null){
            Log.d(TAG, "detachDatabase, OK: " + alias);
            return true;
        }
        return false;
    }

    public Throwable executeRawSQL(SQLiteConnection connection, String sql){
        Throwable throwable = null;
        Log.d(TAG, "executeRawSQL: " + sql);
        try{
            try(SQLiteStatement s = connection.prepare(sql)){
                s.step();
            }
        }catch(Throwable t){
            throwable = t;
            logAndSendIfNeeded("executeRawSQL", t, false);
        }
        return throwable;
    }

    /**
     * Exports tables to new database file
     * @param exportDbFile file for export result, deleted first if exists
     * @param sourceTableNames tables to export
     * @return exportDbFile if OK, null otherwise
     */
    public File exportTablesToNewFile(File exportDbFile, List<String> sourceTableNames){
        Log.d(TAG, "exportTablesToNewFile: " + exportDbFile + ", tables: " + sourceTableNames);
        if(sourceTableNames == null || sourceTableNames.isEmpty()){
            Log.e(TAG, "exportTablesToNewFile, no tables");
            return null;
        }
        // The old file is removed so that ATTACH creates a new empty database.
        if(exportDbFile.exists())
            exportDbFile.delete();

        File expToReturn = null;
        String exportDbFilePath = exportDbFile.getAbsolutePath();
        // Tables are created as export_target.name, so they land in the attached file rather than
        // in main.
        String alias = "export_target";
        try{
            //quotes in path escaped for SQL string literal
            String attachSQL = "ATTACH DATABASE '" + exportDbFilePath.replace("'", "''") + "' AS " + alias + ";";
            // The ATTACH result is not tested. If it fails, the first statement that names
            // export_target throws and the catch block rolls back.
            executeRawSQL(getConnectionForThread(), attachSQL);

            // One transaction covers every table in both files.
            executeRawSQL(getConnectionForThread(), "BEGIN TRANSACTION;");
            int exportedCount = 0;
            for(String letExportTableName : sourceTableNames) {
                if(letExportTableName == null || letExportTableName.trim().isEmpty())
                    continue;
                // Only rows with type table match, so indexes, views and triggers are not
                // exported. A name with no row is logged and skipped.
                String selectSql = "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + letExportTableName + "';";
                try(SQLiteStatement selectPs = getConnectionForThread().prepare(selectSql)){
                    if(selectPs.step()){
                        String createTableSql = selectPs.getText(0); //sql column
                        if(!TextUtils.isEmpty(createTableSql)){
                            // Only the exact text "CREATE TABLE name" is rewritten. Example:
                            // "CREATE TABLE notes (id INTEGER)" becomes "CREATE TABLE
                            // export_target.notes (id INTEGER)".
                            createTableSql = createTableSql.replace("CREATE TABLE " + letExportTableName, "CREATE TABLE " + alias + "." + letExportTableName); //helper constructed sql: "CREATE TABLE tbl (a int, b int);""
                            // prepare and step are called directly, not through executeRawSQL, so
                            // a failure throws to the catch block and rolls back the whole export.
                            try(SQLiteStatement s = getConnectionForThread().prepare(createTableSql)){
                                s.step();
                            }
                            String insertSql = "INSERT INTO " + alias + "." + letExportTableName + " SELECT * FROM " + letExportTableName + ";";
                            try(SQLiteStatement s = getConnectionForThread().prepare(insertSql)){
                                s.step();
                            }
                            exportedCount++;

                            Log.d(TAG, "exportTablesToNewFile, exported: " + letExportTableName);
                        }
                    }else
                        Log.w(TAG, "exportTablesToNewFile, mising struct: " + letExportTableName);
                }
            }
            Throwable commitThrowable = executeRawSQL(getConnectionForThread(), "COMMIT;");
            // A failed COMMIT is turned into an exception, so the catch block rolls back and
            // deletes the partial file.
            if(commitThrowable != null)
                throw new IllegalStateException("exportTablesToNewFile, commit", commitThrowable);
            Log.d(TAG, "exportTablesToNewFile, exported: " + exportedCount);

            Log.d(TAG, "exportTablesToNewFile, OK, result in: " + exportDbFile.getAbsolutePath());
            expToReturn = exportDbFile;
        }catch(Exception e){
            // On any failure the file is deleted and null is returned.
            executeRawSQL(getConnectionForThread(), "ROLLBACK;");
            logAndSendIfNeeded("exportTablesToNewFile, export", e, false);
            if(exportDbFile.exists())
                exportDbFile.delete();
        }finally{
            // DETACH runs on success and on failure, which frees the alias for the next export on
            // this connection.
            String detachSQL = "DETACH DATABASE " + alias + ";";
            if(executeRawSQL(getConnectionForThread(), detachSQL) == null)
                Log.d(TAG, "exportTablesToNewFile, detached: " + alias);
        }

        return expToReturn;
    }

    /**
     * Returns connection cached for current thread, creates it if needed.
     * @return connection or null if it could not be created
     */
    public SQLiteConnection getConnectionForThread(){
        Thread currentThread = Thread.currentThread();

        //get existing for thread
        SQLiteConnection cachedConnection = connectionCache.get(currentThread);
        // The fast path needs no lock; get on the synchronized map is itself synchronized.
        if(cachedConnection != null)
            return cachedConnection;

        // The unsynchronized get above is the fast path. Creation happens under writeLock and the
        // map monitor, so a thread whose new connection runs a create or upgrade blocks other
        // threads that are also opening connections. A null result is not cached, so the next
        // call tries again.
        try(LockScope ignored = new LockScope(writeLock)){
            synchronized(connectionCache){
                cachedConnection = connectionCache.get(currentThread);//double-check locking

                if(cachedConnection == null){ //create for thread
                    cachedConnection = createConnection();
                    if(cachedConnection != null){
                        // Connections of threads that have ended are closed only here, when some
                        // thread creates a new connection.
                        closeConnectionsOfDeadThreads();
                        connectionCache.put(currentThread, cachedConnection);
                        Log.d(TAG, "getConnectionForThread: " + currentThread.getName());
                        logConnectionsThreads();
                    }
                }
            }
        }

        return cachedConnection;
    }

    /**
     * The labeled continue skips the whole row as soon as any prefix matches, e.g. sqlite_sequence
     * or dbhelper_backup_notes. Only type table rows are read. On error the list holds the names
     * read before the failure.
     */
    public List<String> getDBTableNames(SQLiteConnection connection){
        String sql = "SELECT name FROM sqlite_master WHERE type='table';";
        Log.d(TAG, "getDBTableNames: " + sql);
        List<String> names = new ArrayList<>();
        try{
            try(SQLiteStatement s = connection.prepare(sql)){
                tableLoop:
                while(s.step()){
                    String tableName = s.getText(0); //name column
                    for(String prefix : DISABLED_PREFIXES){
                        if(!TextUtils.isEmpty(tableName) && tableName.startsWith(prefix))
                            continue tableLoop;
                    }
                    if(!TextUtils.isEmpty(tableName))
                        names.add(tableName);
                }
            }
        }catch(Exception e){
            logAndSendIfNeeded("getDBTableNames", e, false);
        }
        return names;
    }

    /**
     * Gets database size in bytes, including journal and wal if exists
     * @return file size in bytes
     */
    @SuppressWarnings("SpellCheckingInspection")
    public long getDatabaseTotalSize(){
        long totalSize = 0;
        try{
            File dbFile = AppBase.getAppContext().getDatabasePath(dbName);
            if(dbFile != null){
                if(dbFile.exists()){
                    totalSize += dbFile.length();
                    Log.d(TAG, "getDatabaseTotalSize: " + dbFile.getName() + ", " + HFileSystem.readableFileSize(dbFile.length()));
                }
                // Rollback journal, WAL and shared-memory index. Example: a 4 MB file with 1 MB
                // WAL and 32 KB shm gives 5,275,648 bytes.
                String[] exts = {"-journal", "-wal", "-shm"};
                String basePath = dbFile.getAbsolutePath();
                for(String ext : exts){
                    File f = new File(basePath + ext);
                    if(f.exists()){
                        totalSize += f.length();
                        Log.d(TAG, "getDatabaseTotalSize: " + f.getName() + ", " + HFileSystem.readableFileSize(f.length()));
                    }
                }
            }
            Log.d(TAG, "getDatabaseTotalSize: " + HFileSystem.readableFileSize(totalSize));
        }catch(Throwable t){
            logAndSendIfNeeded("getDatabaseTotalSize", t, false);
        }
        return totalSize;
    }
    
    /**
     * 0 is returned both for a new database and on error. user_version is a 32-bit integer, so the
     * int cast keeps its value.
     */
    public int getDatabaseVersion(SQLiteConnection connection){
        int version = 0;
        try{
            try(SQLiteStatement s = connection.prepare("PRAGMA user_version;")){
                if(s.step()) version = (int)s.getLong(0);
            }
        }catch(Exception e){
            logAndSendIfNeeded("getDatabaseVersion", e, false);
        }
        return version;
    }

    /**
     * Returns current SQLite engine version, like "3.31.0"
     * @return version or null if error
     */
    public String getEngineVersion(){
        // Runs on the calling thread's connection, which is created if needed.
        String version = null;
        try{
            try(SQLiteStatement s = getConnectionForThread().prepare("SELECT sqlite_version();")){
                if(s.step()) version = s.getText(0);
            }
        }catch(Exception e){
            logAndSendIfNeeded("getEngineVersion", e, false);
        }
        return version;
    }

    /**
     * Gets num entries/rows in table
     *
     * @param tableName name of table
     * @return 0 if error
     */
    public long getTableNumEntries(String tableName){
        // The table name is inserted unquoted. 0 is returned both for an empty table and on error.
        String sql = "SELECT COUNT(*) FROM " + tableName + ";";
        Log.d(TAG, "getTableNumEntries: " + sql);
        long numEntries = 0;
        try{
            try(SQLiteStatement s = getConnectionForThread().prepare(sql)){
                if(s.step()) numEntries = s.getLong(0);
            }
        }catch(Throwable t){
            logAndSendIfNeeded("getQueryNumEntries [" + tableName + "]", t, false);
        }
        return numEntries;
    }

    /**
     * Logs the names of the threads that hold cached connections, and logs nothing when there are
     * none.
     */
    public void logConnectionsThreads(){
        List<String> names = new ArrayList<>();
        try{
            for(Map.Entry<Thread, SQLiteConnection> entry : connectionCache.entrySet()) {
                if(entry.getKey() != null && !TextUtils.isEmpty(entry.getKey().getName()))
                    names.add(entry.getKey().getName());
            }
        }catch(Exception e){
            Log.e(TAG, "logConnectionsThreads", e);
        }
        int size = names.size();
        if(size > 0)
            Log.d(TAG, "logConnectionsThreads: " + size + ", " + names);
    }

    /**
     * Drops the backup of each current user table, e.g. notes leads to DROP TABLE IF EXISTS
     * dbhelper_backup_notes. Listed names never carry the prefix, so a doubled prefix cannot
     * occur. Does nothing while upgrade mode is set.
     */
    public void removeBackupTables(SQLiteConnection connection){
        Log.d(TAG, "removeBackupTables");
        if(isUpgradeMode())
            return;
        List<String> allTables = getDBTableNames(connection);
        if(!allTables.isEmpty())
            for(String srcTableName : allTables){
                executeRawSQL(connection, "DROP TABLE IF EXISTS " + BACKUP_TABLE_PREFIX + srcTableName + ";");
            }
    }

    /**
     * REMOVE WHOLE database file
     */
    public synchronized void removeDatabaseCompletely(){
        Log.d(TAG, "removeDatabaseCompletely");
        try(LockScope lockScope = new LockScope(writeLock)){
            // Runs under writeLock, so no thread creates a new connection between the close and
            // the deletion.
            closeAllConnections();//close all opened connections to not freeze anything
            File dbFile = AppBase.getAppContext().getDatabasePath(dbName);
            if(dbFile.exists())
                dbFile.delete();
            new File(dbFile.getPath() + "-wal").delete();
            new File(dbFile.getPath() + "-shm").delete();
            // The status is saved as OK because the next open starts from a missing file reporting
            // version 0, which runs handleCreate.
            checkAndRepairDatabaseStatusSave(true); //since we removed all, it is OK
        }
    }

    /**
     * tableNames are the names taken before the upgrade, and allTables are the names after it. A
     * table that no longer exists has its backup dropped. Otherwise the columns present in both
     * tables are copied by name. Example: backup (id, title, color) and new (id, title, created)
     * give INSERT OR IGNORE INTO notes (id, title) VALUES (?, ?). created gets its default, and
     * rows that conflict with existing ones are skipped. Per-table failures are only logged; just
     * transaction and COMMIT failures return false.
     */
    public boolean restoreTablesData(SQLiteConnection connection, List<String> tableNames){
        Log.d(TAG, "restoreTablesData, tables: " + tableNames);
        if(tableNames.isEmpty())
            return false;

        boolean hadErrors = false;
        Throwable lastTransactionThrowable = null;
        List<String> allTables = getDBTableNames(connection);
        int restoredTables = 0;
        try{
            executeRawSQL(connection, "BEGIN IMMEDIATE;");
            for(String tableName : tableNames){
                String backupTableName = BACKUP_TABLE_PREFIX + tableName;
                if(!allTables.contains(tableName)){ //a table may no longer exist due to version changes
                    Log.d(TAG, "restoreTablesData [" + tableName + "], old table: " + backupTableName + " - should not exist, drop");
                    executeRawSQL(connection, "DROP TABLE IF EXISTS " + backupTableName);
                    continue;
                }
                List<String> commonColumns = getTableColumnNames(connection, backupTableName);
                // retainAll keeps the backup's column order, and the same order is used in both
                // SELECT and INSERT, so positions match.
                commonColumns.retainAll(getTableColumnNames(connection, tableName));
                if(commonColumns.isEmpty()){
                    Log.d(TAG, "restoreTablesData [" + tableName + "], old table: " + backupTableName + " - no common columns, drop");
                    executeRawSQL(connection, "DROP TABLE IF EXISTS " + backupTableName);
                    continue;
                }
                String cols = TextUtils.join(", ", commonColumns);
                String insertSql = "INSERT OR IGNORE INTO " + tableName + " (" + cols + ") VALUES (" + TextUtils.join(", ", Collections.nCopies(commonColumns.size(), "?")) + ");";
                String selectSql = "SELECT " + cols + " FROM " + backupTableName + ";";
                Log.d(TAG, "restoreTablesData [" + tableName + "]: " + selectSql);
                Log.d(TAG, "restoreTablesData [" + tableName + "]: " + insertSql);
                try{
                    try(SQLiteStatement insertStatement = connection.prepare(insertSql)){
                        long rowsRestored = 0;
                        try(SQLiteStatement selectStatement = connection.prepare(selectSql)){
                            while(selectStatement.step()){
                                insertStatement.clearBindings();
                                for(int i=0; i<commonColumns.size(); i++){
                                    int colIdx = i + 1;
                                    // Codes follow SQLite: 1 integer, 2 float, 3 text, 4 blob, 5
                                    // null, with text handled by default. The type is read per
                                    // value, so each value keeps its stored type.
                                    int type = selectStatement.getColumnType(i);
                                    switch(type){
                                        case 1: //integer
                                            insertStatement.bindLong(colIdx, selectStatement.getLong(i));
                                            break;

                                        case 2: //float
                                            insertStatement.bindDouble(colIdx, selectStatement.getDouble(i));
                                            break;

                                        case 4: //blob
                                            byte[] blob = selectStatement.getBlob(i);
                                            if(blob != null)
                                                insertStatement.bindBlob(colIdx, blob);
                                            else
                                                insertStatement.bindNull(colIdx);
                                            break;

                                        case 5: //null
                                            insertStatement.bindNull(colIdx);
                                            break;

                                        // A missing text value is bound as NULL.
                                        default: //text and others
                                            String val = selectStatement.getText(i);
                                            if(val != null)
                                                insertStatement.bindText(colIdx, val);
                                            else
                                                insertStatement.bindNull(colIdx);
                                            break;
                                    }
                                }
                                // A row whose insert throws is logged and skipped, and the
                                // remaining rows of this table are still copied.
                                try{
                                    insertStatement.step();
                                }catch(Exception e){
                                    logAndSendIfNeeded("restoreTablesData [" + tableName + "] row", e, false);
                                    try{
                                        // A failed statement must be reset before reuse. An error
                                        // from the reset itself is ignored.
                                        insertStatement.reset();
                                    }catch(Exception ignored){}
                                    continue;
                                }
                                // Reset lets the same prepared insert run again for the next row.
                                insertStatement.reset();
                                rowsRestored++;
                            }
                            Log.d(TAG, "restoreTablesData [" + tableName + "], inserted rows: " + rowsRestored);
                            // The backup is dropped only after all its rows are handled. The drop
                            // is inside the transaction, so a rollback brings the backup back.
                            executeRawSQL(connection, "DROP TABLE IF EXISTS " + backupTableName);
                            restoredTables++;
                        }
                    }
                }catch(Exception e){
                    // If preparing a statement fails, the backup table is left in place;
                    // removeBackupTables drops it after a successful upgrade.
                    logAndSendIfNeeded("restoreTablesData [" + tableName + "] failed", e, false);
                }
            }

            // Only a failed COMMIT, or an exception outside the per-table blocks, sets hadErrors.
            lastTransactionThrowable = executeRawSQL(connection, "COMMIT;");
            hadErrors |= (lastTransactionThrowable != null);
        }catch(Exception e){
            hadErrors = true;
            logAndSendIfNeeded("restoreTablesData, transaction failed", e, false);
        }

        if(!hadErrors){
            Log.d(TAG, "restoreTablesData, restored tables: " + restoredTables);
            return true;
        }else{
            if(lastTransactionThrowable != null)
                logAndSendIfNeeded("restoreTablesData, commit failed", lastTransactionThrowable, false);

            try{ //rollback on error
                executeRawSQL(connection, "ROLLBACK;");
            }catch(Exception e){
                logAndSendIfNeeded("restoreTablesData, rollback failed", e, false);
            }
        }
        return false;
    }
}
