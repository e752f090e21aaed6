/*
 * Reads and writes the rows of one SQLite table as DBDataItem objects or column maps, using
 * androidx.sqlite prepared statements. Subclasses supply the table name, the parallel column and
 * column-type arrays, the index columns and the connection; the defaults use NotiTable's arrays
 * and the table "noti". getInstance keeps one lazily built instance per subclass. Writes (insert,
 * delete and non-SELECT query) hold the instance monitor and DBManager.DB_LOCK, then read
 * changes() or last_insert_rowid() into per-thread state. Reads convert each value by its SQLite
 * storage type and declared column type. Errors are logged and swallowed, so callers get -1, empty
 * or partial results.
 */
package net.lormelix.db;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.work.a0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.Log;
import net.lormelix.util.async.LockGuard;

/**
 * Database data source.
 */
@SuppressWarnings({"unused","WeakerAccess"})
public abstract class DbDataSource {
    private static final String TAG = "DBDataSource";
    // One data source per concrete class, filled by getInstance, which synchronizes on this map.
    public static final HashMap<Class<?>, DbDataSource> instances = new HashMap<>();
    // Static, so it is shared by every data source: it holds the row count of the calling thread's
    // last delete or write-mode query, whatever the table. query's write path resets it to 0
    // before running, and getLastChanges reads it.
    public static final DbThreadLocal changesHolder = new DbThreadLocal(new DefaultValueSupplier((byte) 0)); //holds last changes() value
    // Per instance and per thread. The read path of query and read clear it on entry and set it on
    // failure, so after a call it holds only that call's error on the calling thread.
    public final ThreadLocal lastError = new ThreadLocal(); //last error in thread
    public static int counter = 0;
    public static int errorCount = 0;
    public static int retryCount = 0;

    /**
     * Bind database Item to statement
     * @param statement statement to bind to
     * @param item DBDataItem
     */
    public static void bindItem(SQLiteStatement statement, DBDataItem item, String[] columns, String[] columnTypes){
        // Clears earlier bindings first, so a parameter left unbound in this pass cannot keep an
        // earlier value.
        statement.clearBindings();
        int bindIndex;
        Object value;
        String columnType;
        try {
            // columns and columnTypes are parallel arrays: columns[i] goes to SQLite parameter
            // i+1, because parameters are 1-based. Binding stops at the first exception, which the
            // outer catch handles, and any later parameters stay unbound.
            for (int i=0; i<columns.length; i++){
                columnType = columnTypes[i];
                value = item.getObject(columns[i]);
                bindIndex = i+1;
                // A null value binds NULL whatever the declared type is.
                if (value == null)
                    statement.bindNull(bindIndex);
                else {
                    // Any type string not listed here takes the default branch, which binds the
                    // value the same way as TEXT.
                    switch (columnType){
                        case "TEXT":
                            // An empty CharSequence is stored as NULL rather than '', so ""
                            // becomes NULL and "a" becomes 'a'. Values that are not CharSequence
                            // are turned into text by SystemUtils.asStringOrEmpty.
                            if (value instanceof CharSequence && TextUtils.isEmpty((CharSequence) value))
                                statement.bindNull(bindIndex);
                            else
                                statement.bindText(bindIndex, SystemUtils.asStringOrEmpty(value));
                            break;
                        case "INTEGER":
                            // bindInt keeps 32 bits. Columns that need the full 64-bit range are
                            // declared BIGINT, which uses bindLong below.
                            statement.bindInt(bindIndex, SystemUtils.asInt(0, value));
                            break;
                        case "BIGINT":
                            statement.bindLong(bindIndex, SystemUtils.asLong(value, 0L));
                            break;
                        case "REAL":
                            statement.bindDouble(bindIndex, SystemUtils.asNumber(value, 0.0).doubleValue());
                            break;
                        case "BLOB":
                            // The empty byte array is the fallback passed to
                            // SystemUtils.asByteArray for values it cannot convert.
                            statement.bindBlob(bindIndex, SystemUtils.asByteArray(value, new byte[0]));
                            break;
                        default: //auto
                            if (value instanceof CharSequence && TextUtils.isEmpty((CharSequence) value))
                                statement.bindNull(bindIndex);
                            else
                                statement.bindText(bindIndex, SystemUtils.asStringOrEmpty(value));
                            break;
                    }
                }
            }
        }catch (Exception e){
            // The error is logged and reported but not rethrown, so the caller still steps the
            // statement with whatever parameters were bound before the failure.
            Log.exceptionLogAndSendToCrashService(TAG, "bindItemToStatement", e);
        }
    }

    /**
     * Return instance of helper class by given class, thread safe
     * @param dbDataSourceClass class agent
     * @return data source instance
     */
    public static DbDataSource getInstance(Class<?> dbDataSourceClass){
        // Lookup and creation happen under one lock, so two threads asking for the same class
        // receive the same instance.
        synchronized (instances){ //thread safe
            DbDataSource dbHelper = instances.get(dbDataSourceClass);
            if(dbHelper == null){
                try {
                    // The class needs an accessible no-argument constructor and must extend
                    // DbDataSource. Any failure, including the cast, is wrapped in a
                    // RuntimeException. Nothing is cached on failure, so the next call tries
                    // again.
                    dbHelper = (DbDataSource) dbDataSourceClass.getDeclaredConstructor().newInstance();
                    instances.put(dbDataSourceClass, dbHelper);
                    Log.d(TAG, "get, new instance: " + dbDataSourceClass.getSimpleName());
                } catch (Exception e) {
                    Log.e(TAG, "get: "+dbDataSourceClass.getName(), e);
                    throw new RuntimeException(e);
                }
            }
            return dbHelper;
        }
    }

    /**
     * Get last changes of last query
     * @return last changes, 0 when not set
     */
    public static long getLastChanges(){
        // Returns the value the calling thread last stored, or 0 when that value is null.
        Long ret = (Long) changesHolder.get();
        return ret != null ? ret : 0;
    }

    /**
     * Get statements for table create
     * @return statements for table creation
     */
    public final ArrayList<String> buildCreateStatements(){
        String[] columns = getColumns();
        ArrayList<String> ret = new ArrayList<>();

        // _id is always added as the AUTOINCREMENT key, so getColumns must not list it. For
        // example, columns {a, b} with types {INTEGER, null} produce "CREATE TABLE noti (_id
        // INTEGER PRIMARY KEY AUTOINCREMENT, a INTEGER, b TEXT);".
        StringBuilder cs = new StringBuilder("CREATE TABLE "+getTableName()+" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for(String column : columns) {
            String columnType = getColumnTypeOf(column);
            cs.append(", ")
                    .append(column)
                    .append(" ")
                    .append(TextUtils.isEmpty(columnType) ? "TEXT" : columnType);
        }
        ret.add(cs.append(");").toString());

        // Builds one single-column index per index column, named table_column. For example, column
        // a on noti gives index noti_a.
        for(String indexColumn : getIndexColumns()) {
            ret.add("CREATE INDEX " + getTableName() + "_" + indexColumn + " ON " + getTableName() + " (" + indexColumn + ");");
        }

        return ret;
    }

    /**
     * Delete
     * @param item Item to delete
     */
    public final synchronized void delete(DBDataItem item){
        // The item itself is logged only in debuggable builds.
        Log.d(TAG, "delete ["+ getTableName()+"]"+(AppBase.debuggable ? ": "+item : ""));
        // In upgrade mode nothing runs, and changesHolder keeps its previous value.
        if(DBManager.isUpgradeMode())
            return; //upgrade in progress

        // insert and write-mode query take the same DB_LOCK, so neither can run between this
        // DELETE and its SELECT changes().
        try (LockGuard l = new LockGuard(DBManager.DB_LOCK)) {
            String sql = "DELETE FROM " + getTableName() + " WHERE _id = ?;";
            Log.d(TAG, "delete: "+sql+", id: "+item.getDataId());

            try(SQLiteStatement statement = getDatabase().prepare(sql)) {
                statement.bindLong(1, item.getDataId());
                statement.step();

                //read changes
                try (SQLiteStatement chs = getDatabase().prepare("SELECT changes();")) {
                    if (chs.step()) {
                        changesHolder.set(chs.getLong(0));
                    }
                }
            }catch (Exception e){
                // On failure the error is only logged, and changesHolder is left as it was before
                // this call.
                DBManager.logThrowable(TAG+", delete ["+ getTableName()+"]", e, false);
            }
        }
    }

    /**
     * Get all columns that are not of type BLOB
     * @return all columns
     */
    public final String[] getNonBlobColumns() {
        ArrayList<String> ret = new ArrayList<>();
        // _id always comes first, followed by each column whose type is not BLOB. For example,
        // columns {a, b, c} with types {TEXT, BLOB, INTEGER} give {_id, a, c}.
        ret.add("_id");
        String[] columns = getColumns();
        String[] columnTypes = getColumnTypes();
        String columnType;
        // The loop runs over the length of the types array, so columns must be at least as long as
        // columnTypes.
        for (int i = 0; i < columnTypes.length; i++) {
            columnType = columnTypes[i];
            //add column to the list only if it is not a blob
            if (!TextUtils.equals(columnType, "BLOB")){
                ret.add(columns[i]);
            }
        }

        String[] retv = new String[ret.size()];
        ret.toArray(retv);
        return retv;
    }

    /**
     * Gets the columns from which the indexes will be constructed
     * @return key columns
     */
    public String[] getIndexColumns(){
        // This default and the three below it tie the base class to NotiTable's layout. A subclass
        // for another table overrides all of them together so that the column and type arrays stay
        // parallel.
        return NotiTable.keyColumns;
    }

    /**
     * Should return columns
     */
    public String[] getColumns(){
        return NotiTable.columns;
    }

    /**
     * Get column type by given column name, null on not found
     * @param column column name
     * @return column type or null
     */
    public final String getColumnTypeOf(String column){
        // Linear search by name. _id is not in getColumns, so it returns null for _id, and the
        // read paths then treat _id as a long.
        int index = Arrays.asList(getColumns()).indexOf(column);

        // The bounds check returns null rather than throwing when the types array is shorter than
        // the columns array.
        if(index >= 0 && index <= getColumnTypes().length - 1){
            return getColumnTypes()[index];
        }else{
            return null;
        }
    }

    /**
     * Should return column types
     */
    public String[] getColumnTypes(){
        return NotiTable.columnTypes;
    }

    /**
     * Override to change database source
     * @return database source
     */
    public SQLiteConnection getDatabase(){
        // insert and delete call this twice and then read last_insert_rowid() or changes(), which
        // SQLite tracks per connection. An override must therefore return the same connection on
        // both calls.
        return DBManager.getInstance().getConnection(); //SQLite
    }

    /**
     * Should return table name
     */
    public String getTableName() {
        return "noti";
    }

    /**
     * Insert
     * @param item Item to insert
     * @return insert id or -1 for operation stopped or any exception
     */
    public final synchronized long insert(DBDataItem item){
        // Stays -1 in upgrade mode, when prepare or step throws, or when the rowid query returns
        // no row.
        long ret = -1;
        Log.d(TAG, "insert ["+ getTableName()+"]"+(AppBase.debuggable ? ": "+item : ""));
        if(DBManager.isUpgradeMode())
            return ret; //upgrade in progress

        try (LockGuard l = new LockGuard(DBManager.DB_LOCK); ) {
            String[] columns = getColumns();
            String[] columnTypes = getColumnTypes();

            StringBuilder str1 = new StringBuilder();
            StringBuilder str2 = new StringBuilder();
            // _id is left out of the column list, so SQLite assigns a new row id. OR REPLACE
            // deletes any existing row that violates a uniqueness constraint before inserting.
            str1.append("INSERT OR REPLACE INTO ").append(getTableName()).append(" (");
            // The column list and placeholder list are built in parallel. For example, columns {a,
            // b} give "INSERT OR REPLACE INTO noti (a, b) VALUES (?, ?);".
            for (int i=0; i<columns.length; i++) {
                str1.append(columns[i]);
                str2.append("?"); //for statement
                if(i < columns.length - 1) {
                    str1.append(", ");
                    str2.append(", ");
                }
            }
            str1.append(") VALUES (").append(str2).append(");");
            String sql = str1.toString();

            Log.d(TAG, "insert: "+sql);
            try (SQLiteStatement statement = getDatabase().prepare(sql)){
                // Parameter i+1 receives columns[i], matching the column order of the SQL text.
                bindItem(statement, item, columns, columnTypes);
                statement.step();

                //read inserted row id
                try (SQLiteStatement ins = getDatabase().prepare("SELECT last_insert_rowid();")){
                    if(ins.step())
                        ret = ins.getLong(0);
                }
            }catch (Exception e){
                DBManager.logThrowable(TAG+", insert", e, false);
            }
            // The id is written back to the item even when it is -1. The cast to int wraps row ids
            // above Integer.MAX_VALUE, while the returned long stays intact.
            item.setDataId((int) ret);
            return ret;
        }
    }

    /**
     * Read row as Item
     * @param statement SqliteStatement for extract
     * @return Item
     */
    public final DBDataItem itemFromCursor(SQLiteStatement statement){
        // Reads the row the statement is positioned on, so the caller must have just had step()
        // return true. Note that put takes the value first and the column name second.
        DBDataItem item = new DBDataItem();
        int count = statement.getColumnCount();
        for(int i=0; i<count; i++){
            String columnName = statement.getColumnName(i);
            if(!TextUtils.isEmpty(columnName)) {
                // _id also sets the item's data id, and it is still stored below as an ordinary
                // column value.
                if ("_id".equals(columnName))
                    item.setDataId(statement.getInt(i));

                if(statement.isNull(i)) {
                    // SQL NULL is stored as an explicit null entry under the column name.
                    item.put(null, columnName);
                }else {
                    int type = statement.getColumnType(i);
                    String columnTypeOf = getColumnTypeOf(columnName);
                    switch (type) {
                        // The codes follow SQLite's storage types: 1 INTEGER, 2 FLOAT, 3 TEXT, 4
                        // BLOB, 5 NULL. An integer becomes a Long when the column is declared
                        // BIGINT or is unknown (_id, aliases, COUNT(*)), and an Integer for a
                        // declared INTEGER column.
                        case 1: { //INTEGER
                            if (columnTypeOf == null || "BIGINT".equals(columnTypeOf))
                                item.put(statement.getLong(i), columnName);
                            else
                                item.put(statement.getInt(i), columnName);
                            break;
                        }
                        case 2: { //FLOAT
                            item.put(statement.getDouble(i), columnName);
                            break;
                        }
                        case 3: { //TEXT
                            item.put(statement.getText(i), columnName);
                            break;
                        }
                        case 4: { //BLOB
                            item.put(statement.getBlob(i), columnName);
                            break;
                        }
                        // Any other type code is read as text.
                        default: {
                            item.put(statement.getText(i), columnName);
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Read query items
     * @param sql SQL Statement
     * @param args Optional arguments, bound only for SELECT
     * @return List of rows
     */
    public final ArrayList<Map<String, Object>> query(String sql, String[] args){
        // Returns a new empty list when sql is null or empty, or when the database is in upgrade
        // mode.
        if(!TextUtils.isEmpty(sql) && !DBManager.isUpgradeMode()) {
            // Routing depends only on the text. After lower-casing and trimming, it must begin
            // with "select " including the space. "  SELECT * FROM noti" takes the read path,
            // while "WITH ..." or "select\n*" take the write path.
            if(sql.toLowerCase().trim().startsWith("select ")) { //read mode
                Log.d(TAG, "queryRead [" + getTableName() + "]: " + sql);
                setLastError(null);
                ArrayList<Map<String, Object>> list = new ArrayList<>();
                Map<String, Object> itemMap;
                try (SQLiteStatement statement = getDatabase().prepare(sql)){
                    // args are bound as text to 1-based parameters on this path only. The write
                    // path ignores args.
                    if(args != null && args.length > 0){ //bind
                        for(int i=0; i<args.length; i++) {
                            statement.bindText(i+1, args[i]);
                        }
                    }

                    while (statement.step()) { //аналог moveToNext
                        itemMap = new HashMap<>();

                        int cc = statement.getColumnCount(); //get count
                        //extract data
                        for(int i=0; i<cc; i++){
                            int type = statement.getColumnType(i); //get type
                            final String columnName = statement.getColumnName(i);
                            Object value;
                            // Uses the same Integer or Long rule as itemFromCursor.
                            String columnTypeOf = getColumnTypeOf(columnName);
                            switch (type) {
                                case 1: { //INTEGER
                                    try {
                                        // An extraction error gives null for that column only, and
                                        // the rest of the row is still read.
                                        value = columnTypeOf == null || "BIGINT".equals(columnTypeOf) ? (Object) statement.getLong(i) : (Object) statement.getInt(i);
                                    } catch (Exception e) {
                                        value = null;
                                        DBManager.logThrowable(TAG+", queryRead extraction", e, false);
                                    }
                                    break;
                                }
                                case 2: { //FLOAT
                                    try {
                                        value = statement.getDouble(i);
                                    } catch (Exception e) {
                                        value = null;
                                        DBManager.logThrowable(TAG+", queryRead extraction", e, false);
                                    }
                                    break;
                                }
                                case 3: { //TEXT
                                    try {
                                        value = statement.getText(i);
                                    } catch (Exception e) {
                                        value = null;
                                        DBManager.logThrowable(TAG+", queryRead extraction", e, false);
                                    }
                                    break;
                                }
                                case 4: { //BLOB
                                    try {
                                        value = statement.getBlob(i);
                                    } catch (Exception e) {
                                        value = null;
                                        DBManager.logThrowable(TAG+", queryRead extraction", e, false);
                                    }
                                    break;
                                }
                                default: { //NULL
                                    value = null;
                                }
                            }

                            // Columns without a name are left out of the row map.
                            if(!TextUtils.isEmpty(columnName)) {
                                itemMap.put(columnName, value); //add to Row Map
                            }
                        }

                        //end first level loop, add to List
                        list.add(itemMap);
                    }
                }catch (Exception e){
                    // A failure part way through keeps the rows collected so far, and the error is
                    // stored in lastError.
                    setLastError(e);
                    DBManager.logThrowable(TAG+", queryRead", e, false);
                }
                //log results
                Log.d(TAG, "queryRead, size: "+ list.size()+(AppBase.debuggable && !list.isEmpty() && list.size()<11 ? ", result: "+list : ""));
                return list;
            }else{ //write mode
                // Writes are serialized on this instance and also on the global DB_LOCK.
                // changesHolder is reset first, so a statement that fails before changes() is read
                // leaves 0 rather than an older count.
                synchronized (this){ // Thread Safe Write
                    Log.d(TAG, "queryWrite [" + getTableName() + "]: " + sql);
                    changesHolder.set(0l);
                    ArrayList<Map<String, Object>> list;
                    try (LockGuard l = new LockGuard(DBManager.DB_LOCK); ) {
                        list = new ArrayList<>();
                        Map<String, Object> itemMap;
                        // Nothing is bound here, so the values must be written into sql itself.
                        // Any rows the statement yields are collected the same way as on the read
                        // path.
                        try (SQLiteStatement statement = getDatabase().prepare(sql)){
                            while (statement.step()) { //аналог moveToNext
                                itemMap = new HashMap<>();

                                int cc = statement.getColumnCount(); //get count
                                //extract data
                                for(int i=0; i<cc; i++){
                                    int type = statement.getColumnType(i); //get type
                                    final String columnName = statement.getColumnName(i);
                                    Object value;
                                    String columnTypeOf = getColumnTypeOf(columnName);
                                    switch (type) {
                                        case 1: { //INTEGER
                                            try {
                                                value = columnTypeOf == null || "BIGINT".equals(columnTypeOf) ? (Object) statement.getLong(i) : (Object) statement.getInt(i);
                                            } catch (Exception e) {
                                                value = null;
                                                DBManager.logThrowable(TAG+", queryWrite extraction", e, false);
                                            }
                                            break;
                                        }
                                        case 2: { //FLOAT
                                            try {
                                                value = statement.getDouble(i);
                                            } catch (Exception e) {
                                                value = null;
                                                DBManager.logThrowable(TAG+", queryWrite extraction", e, false);
                                            }
                                            break;
                                        }
                                        case 3: { //TEXT
                                            try {
                                                value = statement.getText(i);
                                            } catch (Exception e) {
                                                value = null;
                                                DBManager.logThrowable(TAG+", queryWrite extraction", e, false);
                                            }
                                            break;
                                        }
                                        case 4: { //BLOB
                                            try {
                                                value = statement.getBlob(i);
                                            } catch (Exception e) {
                                                value = null;
                                                DBManager.logThrowable(TAG+", queryWrite extraction", e, false);
                                            }
                                            break;
                                        }
                                        default: { //NULL
                                            value = null;
                                        }
                                    }

                                    if(!TextUtils.isEmpty(columnName)) {
                                        itemMap.put(columnName, value); //add to Row Map
                                    }
                                }

                                //end first level loop, add to List
                                list.add(itemMap);
                            }

                            //read changes
                            try (SQLiteStatement chs = getDatabase().prepare("SELECT changes();")){
                                if (chs.step()) {
                                    changesHolder.set(chs.getLong(0));
                                    Log.d(TAG, "queryWrite, changes: "+changesHolder.get());
                                }
                            }
                        }catch (Exception e){
                            // This path logs errors only and leaves lastError unchanged.
                            DBManager.logThrowable(TAG+", queryWrite", e, false);
                        }
                    }
                    return list;
                }
            }
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Read rows as items
     * @param sql SQL Statement
     * @param args Optional where clause arguments
     * @return List of items
     */
    @NonNull
    public final ArrayList<DBDataItem> queryItems(String sql, String[] args){
        ArrayList<DBDataItem> ret = new ArrayList<>();
        // Delegates to query, so the same SELECT routing and the same text-only argument binding
        // apply.
        ArrayList<Map<String, Object>> items = query(sql, args);
        if(!items.isEmpty()) {
            for (Map<String, Object> item : items) {
                if (item != null) {
                    DBDataItem dbItem = new DBDataItem(item);
                    // The data id is taken from the row's "_id" through SystemUtils.asInt. Queries
                    // that do not select _id leave it at whatever asInt returns for a missing
                    // value.
                    dbItem.setDataId(SystemUtils.asInt(0, item.get("_id")));
                    ret.add(dbItem);
                }
            }
        }

        return ret;
    }

    // Reads only the first column, with no arguments, locks or upgrade-mode check, and it does not
    // touch lastError or changesHolder.
    public final int[] queryColumnAsIntArray(String sql){
        Log.d(TAG, "queryColumnAsIntArray [" + getTableName() + "]: "+sql);

        int initialSize = 200;
        // Capacity starts at 200 and grows by half whenever it is full: 200, then 300, then 450.
        int[] rry = new int[initialSize];
        int rs = 0;
        try (SQLiteStatement statement = getDatabase().prepare(sql)){
            while (statement.step()) { //при нулевом результате сюда не зайдёт
                int type = statement.getColumnType(0);
                // Type 5 is SQLite NULL. Such rows are skipped, so the length counts non-null
                // values only.
                if(type != 5){ //skip NULL
                    if(rs == rry.length)
                        rry = Arrays.copyOf(rry, rs+(rs>>1)); //увеличить на 50%
                    rry[rs++] = statement.getInt(0);
                }
            }
        }catch (Exception e){
            DBManager.logThrowable(TAG+", queryColumnAsIntArray, statement: "+sql, e, false);
        }
        // When the row count exactly equals the capacity (for example 200 rows), the array is
        // returned as is, and the trim and result log below are skipped.
        if(rs == rry.length)
            return rry;
        // Trims to the rows actually read. A failed statement gives the values read before the
        // failure, which can be none.
        rry = Arrays.copyOfRange(rry, 0, rs);
        //log results
        String sqls = sql.toLowerCase().trim();
        if(sqls.startsWith("select ")) { //read mode
            Log.d(TAG, "queryColumnAsIntArray, size: "+ rs+(AppBase.debuggable && rs>0 &&rs<11 ? ", result: "+ Arrays.toString(rry) : ""));
        }
        return rry;
    }

    // Works like queryColumnAsIntArray, but first binds args as text to 1-based parameters and
    // reads 64-bit values. count relies on it.
    public final long[] queryColumnAsLongArray(String sql, String[] args){
        Log.d(TAG, "queryColumnAsLongArray ["+ getTableName()+"]: "+sql+", args: "+(args != null ? Arrays.toString(args) : "null"));
        int initialSize = 200;
        long[] rry = new long[initialSize];
        int rs = 0;
        try (SQLiteStatement statement = getDatabase().prepare(sql)){
            if(args != null && args.length > 0){ //bind
                for(int i=0; i<args.length; i++) {
                    statement.bindText(i+1, args[i]);
                }
            }

            while (statement.step()) { //при нулевом результате сюда не зайдёт
                int type = statement.getColumnType(0);
                if(type != 5){ //skip NULL
                    if(rs == rry.length)
                        rry = Arrays.copyOf(rry, rs+(rs>>1)); //увеличить на 50%
                    rry[rs++] = statement.getLong(0);
                }
            }
        }catch (Exception e){
            DBManager.logThrowable(TAG+", queryColumnAsLongArray, statement: "+sql, e, false);
        }
        if(rs == rry.length)
            return rry;
        rry = Arrays.copyOfRange(rry, 0, rs);
        //log results
        String sqls = sql.toLowerCase().trim();
        if(sqls.startsWith("select ")) { //read mode
            Log.d(TAG, "queryColumnAsLongArray, size: "+ rs+(AppBase.debuggable && rs>0 &&rs<11 ? ", result: "+ Arrays.toString(rry) : ""));
        }
        return rry;
    }

    /**
     * Read BLOB column from single query as ArrayList
     * @param sql SQL Statement
     * @return ArrayList of non-null values
     */
    public final ArrayList<byte[]> queryColumnAsType(String sql){
        // Reads the first column of each row as a BLOB and skips NULLs. The cast is an identity
        // check on byte[].
        Class<byte[]> clazz = byte[].class;
        Log.d(TAG, "queryColumnAsType ["+ getTableName()+"]: "+sql);
        ArrayList<byte[]> ret = new ArrayList<>();

        //read column values
        try (SQLiteStatement statement = getDatabase().prepare(sql)){
            while (statement.step()) { //при нулевом результате сюда не зайдёт
                // An extraction error is caught per row, so the loop moves on to the next row
                // instead of stopping.
                try {
                    int type = statement.getColumnType(0);
                    if(type != 5){ //skip NULL
                        byte[] data = statement.getBlob(0);
                        if(data != null)
                            ret.add(clazz.cast(data)); //extract
                    }
                }catch (Exception e){
                    DBManager.logThrowable(TAG+", queryColAsType ["+ getTableName()+"], extraction: "+sql, e, false);
                }
            }
        }catch (Exception e){
            DBManager.logThrowable(TAG+", queryColAsType ["+ getTableName()+"], statement: "+sql, e, false);
        }

        //log results
        String sqls = sql.toLowerCase().trim();
        if(sqls.startsWith("select ")) { //read mode
            Log.d(TAG, "queryColumnAsType, size: "+ ret.size()+(AppBase.debuggable && !ret.isEmpty() && ret.size()<11 ? ", result: "+ ret : ""));
        }
        return ret;
    }

    /**
     * Read all
     * @param orderBy optional ordering in format: x [ASC | DESC] [, ...]
     * @return items list
     */
    public final ArrayList<DBDataItem> readAll(String orderBy){
        // _id is put in front of the table's columns so that itemFromCursor can set each item's
        // data id. For example, columns {a, b} give "SELECT _id, a, b FROM noti".
        String[] columns = getColumns();
        String[] columns1 = new String[columns.length + 1];
        columns1[0] = "_id";
        System.arraycopy(columns, 0, columns1, 1, columns.length);
        return read(null, orderBy, null, columns1);
    }

    /**
     * Read from database
     * @param selection where clause
     * @param orderBy optional ordering in format: x [ASC | DESC] [, ...]
     * @param limit limit by
     * @return items list
     */
    public final ArrayList<DBDataItem> read(String selection, String orderBy, String limit, String[] columns0){
        // selection, orderBy and limit are pasted into the SQL text unchanged, and nothing is
        // bound, so any values must already be literal SQL.
        Log.d(TAG, "read ["+ getTableName()+"]: selection: "+selection+", groupBy: null, having: null, orderBy: "+orderBy+", limit: "+limit);

        if(DBManager.isUpgradeMode())
            return new ArrayList<>(); //upgrade in progress

        setLastError(null);
        ArrayList<DBDataItem> ret = new ArrayList<>();

        //prepare SQL statement
        StringBuilder q = new StringBuilder("SELECT ");

        // A null or empty column array selects *. For example, selection "a = 1", orderBy "b
        // DESC", limit "10" and no columns give "SELECT * FROM noti WHERE a = 1 ORDER BY b DESC
        // LIMIT 10;".
        if(columns0 != null && columns0.length > 0) { //add columns manually
            int len = columns0.length;
            for (int i = 0; i < len; i++) {
                q.append(columns0[i]);
                if (i < len - 1)
                    q.append(", ");
            }
        } else //use automatic column selection
            q.append("*");

        q.append(" FROM ").append(getTableName());
        if (selection != null && !selection.trim().isEmpty())
            q.append(" WHERE ").append(selection);
        if (orderBy != null && !orderBy.trim().isEmpty()) //with ORDER BY
            q.append(" ORDER BY ").append(orderBy);
        if (limit != null && !limit.trim().isEmpty()) //with limit
            q.append(" LIMIT ").append(limit);
        q.append(";");
        String sql = q.toString();
        Log.d(TAG, "read: "+sql);

        try (SQLiteStatement statement = getDatabase().prepare(sql)){
            // Two separate counters: one for step() failures and one for failures while building
            // an item from a row.
            int crCount = 0; //reading errors count
            int csCount = 0; //cursor errors count

            while(true) { // цикл чтения из курсора
                // Stops after 20 step failures or 100 row failures. It reports the counts and
                // returns the items gathered so far, so a statement that keeps failing cannot keep
                // the loop running.
                if(csCount >= 20 || crCount >= 100) { // не считывать "до бесконечности" когда количество ошибок достигает определённого числа
                    Log.logToCrashServiceIfNeeded(TAG, "read ["+ getTableName()+"], step ex: "+csCount+", itemFS ex: "+crCount);
                    break;
                }

                try {
                    if (!statement.step()) {
                        break;
                    }
                }catch(Exception e){
                    csCount++;
                    setLastError(e);
                    Log.e(TAG, "read ["+ getTableName()+"], step/move", e);
                    // After a failed step() the loop tries step() again on the same statement.
                    continue;
                }

                try {
                    DBDataItem di = itemFromCursor(statement);
                    ret.add(di);
                }catch(Exception e){
                    crCount++;
                    setLastError(e);
                    Log.e(TAG, "read ["+ getTableName()+"], itemFromStatement", e);
                }
            }
        }catch (Exception e){
            // Catches prepare failures and anything else outside the per-step handling. Items
            // already read are still returned.
            setLastError(e);
            DBManager.logThrowable(TAG+", read ["+ getTableName()+"]", e, false);
        }

        //log results
        int size = ret.size();
        Log.d(TAG, "read ["+ getTableName()+"], size: "+ size+(size<11 && AppBase.debuggable ? ", result: "+ret : ""));
        return ret;
    }

    /**
     * Count records by where
     * @param where WHERE clause, may contain ? placeholders
     * @param args where arguments
     * @return count or 0 if empty
     */
    public final long count(String where, String[] args){
        // COUNT(*) always yields one row, so the result is that value. It is 0 only when the
        // statement fails or yields nothing.
        StringBuilder q = new StringBuilder("SELECT COUNT(*) FROM ").append(getTableName());
        // The WHERE part is added only when where is non-empty. Its ? placeholders are filled from
        // args as text by queryColumnAsLongArray.
        if(!TextUtils.isEmpty(where))
            q.append(a0.q(" WHERE ", where));
        long[] ret = queryColumnAsLongArray(q.toString(), args);
        return ret.length > 0 ? ret[0] : 0;
    }

    /**
     * Store last error by ThreadLocal in current thread
     * @param e Exception or null to remove
     */
    public final void setLastError(Exception e){
        // null removes the calling thread's entry instead of storing null, and other threads'
        // errors are not affected.
        if(e == null)
            lastError.remove();
        else
            lastError.set(e);
    }

    /* The same queries under the names callers use. */

    public final ArrayList<DBDataItem> select(String selection, String orderBy, String limit, String[] columns){
        return read(selection, orderBy, limit, columns);
    }

    public final ArrayList<DBDataItem> selectAll(String orderBy){
        return readAll(orderBy);
    }

    public final ArrayList<DBDataItem> selectWhere(String selection){
        // Selects * with no ordering or limit, so each row includes _id because it is a real table
        // column.
        return read(selection, null, null, null);
    }

    public final ArrayList<Map<String, Object>> execSql(String sql, String[] args){
        return query(sql, args);
    }

    public final int[] selectInts(String sql){
        return queryColumnAsIntArray(sql);
    }

    public final long[] selectLongs(String sql, String[] args){
        return queryColumnAsLongArray(sql, args);
    }

    public final ArrayList<byte[]> queryColumnAsBlobs(String sql){
        return queryColumnAsType(sql);
    }

    /**
     * Get statements for DROP TABLE and CREATE table
     * @return statements for table recreation
     */
    public final ArrayList<String> getRecreateStatements() {
        // DROP comes first and uses IF EXISTS, so the statements also run on a database without
        // the table. All existing rows are lost.
        ArrayList<String> ret = new ArrayList<>();
        ret.add("DROP TABLE IF EXISTS " + getTableName() + ";"); //add DROP
        // The CREATE TABLE and CREATE INDEX statements come after the DROP, since creating the
        // table while it still exists would fail.
        ret.addAll(buildCreateStatements()); //add CREATE
        return ret;
    }
}
