package net.lormelix.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.lormelix.util.Log;

import unnamed.cn;

/**
 * Database helper, shared as a single instance.
 */
public class DBHelper extends SQLiteOpenHelper{
    private static final String TAG = "DBHelper";
    private static final String BACKUP_TABLE_PREFIX = "dbhelper_backup_"; //used as a prefix for internal tables used for upgrade
    private static DBHelper sInstance;
    private final List<String> createCommands; //SQL commands to create database objects
    private final List<String> upgradeCommands; //SQL commands to modify database objects
    /**
     * Any table whose name starts with one of these prefixes is skipped by backup and restore.
     */
    private static final String[] DISABLED_PREFIXES = {"android_metadata", "sqlite_", BACKUP_TABLE_PREFIX}; //prefixes for tables which should not be included in onUpgrade process
    private static boolean isUpgradeMode = false;

    /**
     * Constructor.
     * @param context context
     * @param name database name
     * @param version database version
     * @param cc SQL commands to create database objects
     * @param uc SQL commands to modify database objects (null or empty if not used)
     * @param errorHandler handler for database corruption
     */
    private DBHelper(Context context, String name, int version, List<String> cc, List<String> uc, cn errorHandler){
        // The application context is used, so the shared instance keeps no reference to a
        // shorter-lived context.
        super(context.getApplicationContext(), name, errorHandler, version);
        Log.d(TAG, "construct");
        createCommands = cc;
        upgradeCommands = uc;
    }

    /**
     * Closes the database.
     */
    public static void closeAll(){
        Log.d(TAG, "closeAll");
        if(sInstance != null)
            sInstance.close();
    }

    /**
     * Create back up tables for given tables.
     * @param db instance of DB
     * @param tables list of table names to be backed up
     */
    private static void copyTablesToBackup(SQLiteDatabase db, List<String> tables){
        Log.d(TAG, "copyTablesToBackup, tables: " + tables);
        // With no tables there is nothing to copy.
        if(tables.isEmpty())
            return;
        int backuped = 0;
        for(String tableName : tables){
            Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE name=?", new String[]{tableName});
            // A name that is not found in sqlite_master is skipped and not counted.
            if(cursor.moveToFirst()){
                String sql = cursor.getString(cursor.getColumnIndex("sql"));
                int createQueryBracketIndex = sql.indexOf("(");
                String backupTableName = BACKUP_TABLE_PREFIX + tableName; //each given backup table has prefix, it make easy post-proses restore
                // Removes a backup left over from an earlier upgrade, which would otherwise make
                // the CREATE below fail.
                db.execSQL("DROP TABLE IF EXISTS " + backupTableName + ";");
                // Only the text before the first "(" is renamed, so column definitions stay
                // untouched; for example "CREATE TABLE notes (id INTEGER, notes TEXT)" becomes
                // "CREATE TABLE dbhelper_backup_notes (id INTEGER, notes TEXT)".
                String createQuery = sql.substring(0, createQueryBracketIndex).replace(tableName, backupTableName) + sql.substring(createQueryBracketIndex);
                Log.d(TAG, "createQuery: " + createQuery);
                db.execSQL(createQuery); //we only change table name in the original sql text, for easy having all new features into our backup table
                // SELECT * works because the backup was created from the same SQL, so both tables
                // have the same columns in the same order.
                db.execSQL("INSERT INTO " + backupTableName + " SELECT * FROM " + tableName);
                backuped++;
            }
            cursor.close();
        }
        Log.d(TAG, "backuped tables: " + backuped);
    }

    /**
     * Get names of all existing table names in database.
     * @param db instance of DB
     * @return list with names
     */
    private static List<String> getDBTableNames(SQLiteDatabase db){
        Log.d(TAG, "getDBTableNames");
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()){
                String name = cursor.getString(cursor.getColumnIndex("name"));
                boolean okToAdd = true; //set default - can be added
                for(String disabledPrefix : DISABLED_PREFIXES){
                    if(name.startsWith(disabledPrefix)){ //disabled, can not be added
                        okToAdd = false;
                        break;
                    }
                }
                if(okToAdd)
                    list.add(name);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Provides reference to static instance of the DB, creating it if needed.
     */
    public synchronized static DBHelper getInstance(Context context, String name, int version, List<String> cc, List<String> uc){
        // Only the first call creates the helper; arguments passed on later calls are ignored.
        if(sInstance == null) {
            Log.d(TAG, "getInstance");
            sInstance = new DBHelper(context.getApplicationContext(), name, version, cc, uc, new cn());
        }
        return sInstance;
    }

    /**
     * Check if inside onUpgrade() or onCreate() method.
     * @return true if is during onUpgrade() or onCreate()
     */
    public static boolean isUpgradeMode(){
        if(isUpgradeMode)
            Log.w(TAG, "WARNING! is upgrade mode");
        return isUpgradeMode;
    }

    /**
     * Restore data from backup tables to main tables. Should be called after all upgrade commands were executed.
     * Will be remove each backup table at the end of the process.
     * For tables which are no longer exist in the database data will not be restored, their backup table will be just removed.
     * Columns from backup table which are no longer exist will be skipped.
     * New columns will receive default value for each row.
     * @param db instance of DB
     * @param backedUpTables list of table names which are backed up
     */
    private static void restoreTablesData(SQLiteDatabase db, List<String> backedUpTables){
        Log.d(TAG, "restoreTablesData, tables: " + backedUpTables);

        List<String> dbTableNames = getDBTableNames(db); //get list with existing table names in upgraded database
        int restored = 0;
        for(String tableName : backedUpTables){
            String oldTableName = BACKUP_TABLE_PREFIX + tableName;
            // A table removed by the upgrade commands has its backup dropped without restoring
            // anything.
            if(!dbTableNames.contains(tableName)){
                Log.d(TAG, "restoreTablesData, old table: " + oldTableName + " - should not exist, drop");
                db.execSQL("DROP TABLE IF EXISTS " + oldTableName);
                continue;
            }

            // The WHERE clause "0" matches no rows, so this only reads the backup's column names.
            Cursor oldCursor = db.query(oldTableName, null, "0", null, null, null, null); //any empty result
            ArrayList<String> commonColumnNames = new ArrayList<>(Arrays.asList(oldCursor.getColumnNames()));
            oldCursor.close();

            Cursor newCursor = db.query(tableName, null, "0", null, null, null, null);
            List<String> newColumnNames = Arrays.asList(newCursor.getColumnNames());
            newCursor.close();
            for(Iterator<String> it = commonColumnNames.iterator(); it.hasNext();){
                String name = it.next();
                if(!newColumnNames.contains(name)){ //current old column name is no longer in the new table
                    Log.d(TAG, "restoreTablesData, table: " + tableName + ", column not present, remove: " + name);
                    it.remove();
                }
            }
            Log.d(TAG, "restoreTablesData, table: " + tableName + ", common column names: " + commonColumnNames);
            // When no old column survives in the new table, its data is discarded.
            if(commonColumnNames.isEmpty()){ //if no common columns with the new table, there are nothing to be restored
                Log.d(TAG, "restoreTablesData, old table: " + oldTableName + " - no common columns, drop");
                db.execSQL("DROP TABLE IF EXISTS " + oldTableName);
                continue;
            }

            long allRows = DatabaseUtils.queryNumEntries(db, oldTableName);
            Log.d(TAG, "restoreTablesData, table: " + tableName + ", allRows should be restored: " + allRows);
            long insertedRows = 0;
            int step = 20;
            // Copies in pages of 20 rows; for example the limit "40, 20" reads rows 41 to 60 of
            // the backup.
            for(long i = 0; i < allRows; i += step){
                String limit = i + ", " + step;
                Cursor cursor = db.query(oldTableName, commonColumnNames.toArray(new String[0]), null, null, null, null, null, limit);
                Log.d(TAG, "restoreTablesData, rows count in portion cursor: " + cursor.getCount());
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()){
                        try{
                            ContentValues cv = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(cursor, cv);
                            try{
                                // A row that fails to insert is logged and skipped, and the
                                // remaining rows are still copied.
                                if(db.insertOrThrow(tableName, null, cv) > 0)
                                    insertedRows++;
                            }catch(SQLException e){
                                Log.exceptionLogAndSendToCrashService(TAG, "restoreTablesData, insert SQLException, values: " + cv, e);
                            }
                            cursor.moveToNext();
                        }catch(Exception e){
                            Log.exceptionLogAndSendToCrashService(TAG, "restoreTablesData, insert cursor", e);
                            break;
                        }
                    }
                }
                cursor.close();
            }
            Log.d(TAG, "restoreTablesData, table: " + tableName + ", inserted rows: " + insertedRows);

            Log.d(TAG, "restoreTablesData, old table: " + oldTableName + " - drop");
            db.execSQL("DROP TABLE IF EXISTS " + oldTableName);
            restored++;
        }
        Log.d(TAG, "restoreTablesData, restored tables: " + restored);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        Log.d(TAG, "onCreate");
        // With null or empty create commands, no objects are created and the upgrade flag is not
        // set.
        if(createCommands != null && !createCommands.isEmpty()){
            isUpgradeMode = true;
            for(String query : createCommands){
                Log.d(TAG, query);
                db.execSQL(query);
            }
            isUpgradeMode = false;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade (" + oldVersion + "=>" + newVersion + ")");
        // A downgrade runs the same steps as an upgrade, using the same upgrade commands
        // regardless of direction.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        Log.d(TAG, "onOpen: " + db.getPath());
    }

    /**
     * Backs up all main tables, executes the upgrade commands and then restores the backed up data
     * into the upgraded tables, keeping only the columns still present.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.d(TAG, "onUpgrade (" + oldVersion + "=>" + newVersion + ")");
        isUpgradeMode = true;
        // Backup tables themselves are filtered out by DISABLED_PREFIXES, so they are never backed
        // up again.
        List<String> backedUpTables = getDBTableNames(db); //will back up all main tables
        copyTablesToBackup(db, backedUpTables);
        // Null or empty upgrade commands skip this step, but the backup and restore still run.
        if(upgradeCommands != null && !upgradeCommands.isEmpty()){
            for(String query : upgradeCommands){
                Log.d(TAG, query);
                db.execSQL(query);
            }
        }
        restoreTablesData(db, backedUpTables);
        isUpgradeMode = false;
    }
}
