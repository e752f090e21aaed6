package net.lormelix.util.db;

import android.text.TextUtils;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lormelix.util.AppBase;
import net.lormelix.util.HJSON;
import net.lormelix.util.Log;

import unnamed.ad;

/*
Bundled DATA source.
*/
@SuppressWarnings("unused")
public abstract class BundledDBDataSource{
    /**
     * Column types in the same order as getColNames(), used verbatim as SQL types in
     * createCommands().
     */
    private static final String TAG = "BundledDBDataSource";

    public static final String COL_TYPE_TEXT = "TEXT";
    public static final String COL_TYPE_INTEGER = "INTEGER";
    public static final String COL_TYPE_BIGINT = "BIGINT";
    public static final String COL_TYPE_REAL = "REAL";
    public static final String COL_TYPE_BLOB = "BLOB";
    public static final String COL_ID_NAME = "_id";

    // SQLite column type codes returned by SQLiteStatement.getColumnType()
    private static final int SQLITE_TYPE_INTEGER = 1;
    private static final int SQLITE_TYPE_FLOAT = 2;
    private static final int SQLITE_TYPE_TEXT = 3;
    private static final int SQLITE_TYPE_BLOB = 4;
    private static final int SQLITE_TYPE_NULL = 5;

    /**
     * Past this many failed conversions a read stops and returns the rows gathered so far.
     */
    protected static final int MAX_ITEM_FROM_STMT_EXCEPTIONS = 100; //maximum allowed Exceptions from itemFromStatement in read()
    /**
     * Past this many failed steps a read stops, so a statement whose step() keeps throwing can't
     * loop forever.
     */
    protected static final int MAX_STEP_EXCEPTIONS = 20; //maximum allowed Exceptions from SQLiteStatement.step() in read()
    /**
     * Static, so it is shared by every data source. query() resets it to 0 on each call and sets
     * it only for DELETE and UPDATE.
     */
    protected static long changesCount; //set in query()
    /**
     * Static and shared by all subclasses; each import overwrites the values of the previous one.
     */
    protected static int importedCount, importedCountExisting, importedCountAll; //set in importData() implementations
    /**
     * Holds the most recent error of the latest read. Each read clears it before it starts.
     */
    private Exception lastReadException;

    /**
     * Looks up the type by position, so getColNames() and getColTypes() must be parallel arrays.
     * Returns null for an unknown name such as "_id", or when the types array is shorter than the
     * names array.
     */
    public String getColType(String sColumn){
        int i = Arrays.asList(getColNames()).indexOf(sColumn);
        if(i >= 0 && i <= getColTypes().length - 1)
            return getColTypes()[i];
        return null;
    }

    /**
     * Puts "_id" first, followed by every schema column, blobs included.
     */
    private String[] getAllColumns(){
        List<String> alCols = new ArrayList<>();
        alCols.add(COL_ID_NAME);
        Collections.addAll(alCols, getColNames());
        String[] aColumns = new String[alCols.size()];
        alCols.toArray(aColumns);
        return aColumns;
    }

    /**
     * Walks the types array, so the names array must be at least as long. "_id" is always kept.
     */
    private String[] getAllColumnsWithoutBlob(){
        List<String> alCols = new ArrayList<>();
        alCols.add(COL_ID_NAME);
        String[] sColNames = getColNames(), sColTypes = getColTypes();
        for(int i=0; i<sColTypes.length; i++)
            if(!TextUtils.equals(sColTypes[i], COL_TYPE_BLOB))
                alCols.add(sColNames[i]);
        String[] aColumns = new String[alCols.size()];
        alCols.toArray(aColumns);
        return aColumns;
    }

    public Exception getLastReadException(){
        return lastReadException;
    }
    public void setLastReadException(Exception e){
        lastReadException = e;
    }
    public boolean wasLastReadException(){
        return lastReadException != null;
    }

    public static long getChangesCount(){
        return changesCount;
    }
    public static int getImportedCount(){
        return importedCount;
    }
    public static int getImportedCountExisting(){
        return importedCountExisting;
    }
    public static int getImportedCountAll(){
        return importedCountAll;
    }

    public abstract SQLiteConnection getDbIfNeed();
    public abstract String getTableName();
    public abstract String[] getColNames();
    public abstract String[] getColTypes();
    public abstract String[] getColIndexes();

    /*
    Maximum number of rows returned by backupList(), 0 or less for no limit.
    */
    public abstract long backupLimit();


    /*
    Insert or replace DBDataItem in internal database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        item: item to be inserted
    Return:
        Row id of inserted item, or -1 in case of error or inv. item id.
    */
    public synchronized long insert(DBDataItem item){
        // In upgrade mode every method below returns -1, an empty list or nothing, and never
        // touches the database.
        Log.d(TAG, "insert [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        if(item == null)
            return -1;
        if(BundledDBManager.isUpgradeMode())
            return -1;
        // "_id" is never bound, so the row id always comes from AUTOINCREMENT. One "?" is added
        // per column; three columns give "(a, b, c) VALUES (?, ?, ?)".
        String[] cols = getColNames();
        String[] types = getColTypes();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OR REPLACE INTO ");
        sb.append(getTableName());
        sb.append(" (");
        StringBuilder sbPlaceholders = new StringBuilder();
        for(int i = 0; i < cols.length; i++){
            sb.append(cols[i]);
            sbPlaceholders.append("?");
            if(i < cols.length - 1){
                sb.append(", ");
                sbPlaceholders.append(", ");
            }
        }
        sb.append(") VALUES (");
        sb.append(sbPlaceholders.toString());
        sb.append(");");

        Log.d(TAG, "insert: " + sb);
        long rowId = -1;
        //noinspection TryFinallyCanBeTryWithResources
        try{
            // On any failure rowId stays -1, and that -1 is still written into the item's id
            // below.
            SQLiteStatement statement1 = getDbIfNeed().prepare(sb.toString());

            try{
                // Bind the values using the helper method
                bindItemToStatement(statement1, item, cols, types);
                statement1.step();

                // Get the last inserted row ID using last_insert_rowid()
                SQLiteStatement statement2 = getDbIfNeed().prepare("SELECT last_insert_rowid();");
                //noinspection unused
                try{
                    //noinspection SpellCheckingInspection,unused
                    if(statement2.step()){
                        rowId = statement2.getLong(0);
                    }
                }finally{
                    if(statement2 != null)
                        statement2.close();
                }
            }finally{
                if(statement1 != null)
                    statement1.close();
            }
        }catch(Exception e){
            // Errors whose message contains "full", such as a full disk or database, are only
            // logged locally. All other errors go to the crash service.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("full"))
                Log.e(TAG, "insert", e);
            else
                Log.exceptionLogAndSendToCrashService(TAG, "insert", e);
        }
        // The item id is an int, so it receives the row id narrowed to int. The return value keeps
        // the full long.
        item.setId((int) rowId);
        return rowId;
    }

    /*
 Bind data from DBDataItem to SQLitePreparedStatement.
 Parameters:
     preparedStatement: SQLitePreparedStatement with placeholders
     item: DBDataItem to use
     columns: column names array
     columnTypes: column types array
 */
    private void bindItemToStatement(SQLiteStatement preparedStatement, DBDataItem item, String[] columns, String[] columnTypes) {
        // Bindings are cleared first so no value left over from an earlier use stays bound.
        preparedStatement.clearBindings();
        // SQLite parameters are 1-based, so column i binds to index i + 1. columnTypes must be at
        // least as long as columns.
        for(int i = 0; i < columns.length; i++){
            String colName = columns[i];
            String colType = columnTypes[i];
            Object data = item.get(colName);
            // A missing key and an explicit null both bind SQL NULL.
            if(data == null) {
                preparedStatement.bindNull(i + 1);
            }else {
                switch(colType) {
                    case COL_TYPE_BLOB:
                        // Throws ClassCastException if a BLOB value isn't a byte[]. The numeric
                        // branches below do the same for values that are neither Number nor
                        // Boolean.
                        preparedStatement.bindBlob(i + 1, (byte[]) data);
                        break;
                    case COL_TYPE_INTEGER:
                        // Booleans are stored as 1 or 0.
                        if(data instanceof Boolean)
                            preparedStatement.bindInt(i + 1, ((Boolean) data) ? 1 : 0);
                        else
                            preparedStatement.bindInt(i + 1, ((Number) data).intValue());
                        break;
                    case COL_TYPE_BIGINT:
                        if(data instanceof Boolean)
                            preparedStatement.bindLong(i + 1, ((Boolean) data) ? 1L : 0L);
                        else
                            preparedStatement.bindLong(i + 1, ((Number) data).longValue());
                        break;
                    case COL_TYPE_REAL:
                        preparedStatement.bindDouble(i + 1, ((Number) data).doubleValue());
                        break;
                    case COL_TYPE_TEXT:
                    // Any type not listed above is stored as the value's toString().
                    default:
                        preparedStatement.bindText(i + 1, data.toString());
                        break;
                }
            }
        }
    }


    /*
    Update DBDataItem in internal database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        item: item to be updated
    Return:
        Rows affected, or -1 in case of error or inv. item id.
    */
    public synchronized int update(DBDataItem item){
        Log.d(TAG, "update [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        if(item == null)
            return -1;
        if(BundledDBManager.isUpgradeMode())
            return -1;
        String[] cols = getColNames();
        String[] types = getColTypes();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(getTableName());
        sb.append(" SET ");
        // Every column is overwritten, so an item that lacks a key sets that column to NULL.
        for(int i = 0; i < cols.length; i++){
            sb.append(cols[i]);
            sb.append("=?");
            if(i < cols.length - 1){
                sb.append(", ");
            }
        }
        sb.append(" WHERE ");
        sb.append(COL_ID_NAME);
        sb.append(" = ?;");

        Log.d(TAG, "update: " + sb);
        int rowsAffected = -1;
        //noinspection TryFinallyCanBeTryWithResources
        try{
            SQLiteStatement statement1 = getDbIfNeed().prepare(sb.toString());

            try{
                // Bind the values using the helper method
                bindItemToStatement(statement1, item, cols, types);

                // Bind the _id parameter for the WHERE clause
                int idParamIndex = cols.length + 1; // Next parameter after all SET values
                statement1.bindLong(idParamIndex,item.getId());
                statement1.step();

                // Get the number of changes using changes()
                SQLiteStatement statement2 = getDbIfNeed().prepare("SELECT changes();");
                //noinspection unused
                try{
                    //noinspection SpellCheckingInspection,unused
                    if(statement2.step()){
                        rowsAffected =  (int) statement2.getLong(0);
                    }
                }finally{
                    if(statement2 != null)
                        statement2.close();
                }
            }finally{
                if(statement1 != null)
                    statement1.close();
            }
        }catch(Exception e){
            Log.exceptionLogAndSendToCrashService(TAG, "update [" + getTableName() + "]", e);
        }
        return rowsAffected;
    }


    /*
    Delete data from internal database table using item id. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        item: item to be deleted
    Return:
        Number of rows affected, or -1 in case of error.
    */
    public synchronized int delete(DBDataItem item){
        //noinspection LoggingSimilarMessage
        Log.d(TAG, "delete [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        // Returns -1 in upgrade mode, for a null item, or on an error. Returns 0 when no row
        // matched the id.
        if(BundledDBManager.isUpgradeMode())
            return -1;
        if(item != null) {
            String sql = "DELETE FROM " + getTableName() + " WHERE " + COL_ID_NAME + " = ?;";
            Log.d(TAG, "delete: " + sql + ", id: " + item.getId());
            //noinspection TryFinallyCanBeTryWithResources
            int affectedRowsCount = 0;
            try{
                SQLiteStatement statement1 = getDbIfNeed().prepare(sql);
                try{
                    statement1.bindLong(1,item.getId());
                    statement1.step();
                    // Get count of affected rows
                    SQLiteStatement statement2 = getDbIfNeed().prepare("SELECT changes();");
                    //noinspection unused
                    try{
                        //noinspection SpellCheckingInspection,unused
                        if(statement2.step()){
                            affectedRowsCount =  (int)statement2.getLong(0);
                        }
                    }finally{
                        if(statement2 != null)
                            statement2.close();
                    }
                }finally {
                    if (statement1 != null)
                        statement1.close();
                }
            }catch(Exception e){
                Log.exceptionLogAndSendToCrashService(TAG, "delete [" + getTableName() + "]", e);
                affectedRowsCount = -1;
            }
            return affectedRowsCount;
        }else {
            return -1;
        }
    }


    /*
    Execute query on internal database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sQuery: query to be executed
    Return:
        List<Map> with columns names, values casted by col type if found in db scheme.
    */
    public synchronized List<Map<String, Object>> query(final String sQuery){
        //noinspection LoggingSimilarMessage
        Log.d(TAG, "query [" + getTableName() + "]: " + sQuery);
        // An empty query or upgrade mode returns an empty list, and changesCount keeps its old
        // value.
        if(TextUtils.isEmpty(sQuery) || BundledDBManager.isUpgradeMode())
            return new ArrayList<>();
        changesCount = 0;
        boolean bIsSelect, bIsDelete = false, bIsUpdate = false;
        // Classified by the lowercased, trimmed prefix, which must be followed by a space. Only
        // SELECT queries touch lastReadException.
        if((bIsSelect = sQuery.toLowerCase().trim().startsWith("select ")))
            setLastReadException(null);
        else {
            bIsDelete = sQuery.toLowerCase().trim().startsWith("delete from ");
            if(!bIsDelete)
                bIsUpdate = sQuery.toLowerCase().trim().startsWith("update ");
        }

        Exception lastEx = null;
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        //noinspection TryFinallyCanBeTryWithResources
        try{
            SQLiteStatement statement1 = getDbIfNeed().prepare(sQuery);
            try{
                // Rows are only collected for statements that return columns. DELETE and UPDATE
                // step once and leave the result empty.
                while(statement1.step()){
                    Map<String, Object> item = new HashMap<>();
                    int numColumns = statement1.getColumnCount();
                    for(int i = 0; i < numColumns; i++) {
                        // Extract data based on the column type
                        Object value = null;
                        int columnType = statement1.getColumnType(i);
                        String colName = statement1.getColumnName(i);
                        // Only names from the schema have a known type. "_id", aliases and
                        // aggregates get null here, so their integers are read with getInt.
                        String colType = getColType(colName);
                        try {
                            switch (columnType) {
                                case SQLITE_TYPE_INTEGER:
                                    // A schema column declared BIGINT is read as a Long; every
                                    // other INTEGER value is read as an Integer.
                                    value = COL_TYPE_BIGINT.equals(colType) ? (Object) statement1.getLong(i) : (Object) statement1.getInt(i);
                                    break;
                                case SQLITE_TYPE_FLOAT:
                                    value = statement1.getDouble(i);
                                    break;
                                case SQLITE_TYPE_TEXT:
                                    value = statement1.getText(i);
                                    break;
                                case SQLITE_TYPE_BLOB:
                                    value = statement1.getBlob(i);
                                    break;
                                case SQLITE_TYPE_NULL:
                                    value = null;
                                    break;
                            }
                        }catch(Exception e){
                            Log.exceptionLogAndSendToCrashService(TAG, "query [" + getTableName() + "], col extraction error", e);
                        }
                        // Rows are maps keyed by column name, so when two result columns share a
                        // name the later one wins. Columns with an empty name are dropped.
                        if(!TextUtils.isEmpty(colName))
                            item.put(colName, value);
                    }
                    result.add(item);
                }
                //select changes() to get changesCount
                if(bIsDelete || bIsUpdate){
                    SQLiteStatement statement2 = getDbIfNeed().prepare("SELECT changes();");
                    try{
                        //noinspection SpellCheckingInspection
                        if(statement2.step()){
                            changesCount =  statement2.getLong(0);
                            Log.d(TAG, "query, changes: " + changesCount);
                        }
                    }finally{
                        if(statement2 != null)
                            statement2.close();
                    }
                }
            }finally{
                if(statement1 != null)
                    statement1.close();
            }
        }catch(Exception e){
            lastEx = e;
        }
        if(bIsSelect){
            setLastReadException(lastEx);
        }
        if(lastEx != null){
            // Same split as in insert(): "full" errors are only logged locally.
            if(lastEx.getMessage() != null && lastEx.getMessage().toLowerCase().contains("full"))
                Log.e(TAG, "query", lastEx);
            else
                Log.exceptionLogAndSendToCrashService(TAG, "query [" + getTableName() + "]", lastEx);
        }
        if(bIsSelect)
            Log.d(TAG, "query, size: " + result.size() + (AppBase.isDev() && !result.isEmpty() && result.size() < 11 ? ", result: " + result : ""));
        return result;
    }

    /*
    Read DBDataItem(s) from internal database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sSelection: where clause (without "WHERE (e.g. "column1='aaa' AND column2> 0")
        aSelectionParams: parameters for sSelection query
        sGroupBy: group by clause
        sHaving: having clause
        sSortOrder: sort order clause
        sLimit: limit clause
        aColumns: columns to select, in "SELECT aColumns.."
    Return:
        List<DBDataItem> with columns names, if found in db scheme / casted by col type. Id column is added by default.
    */
    public synchronized List<DBDataItem> read(String        sSelection,
                                              String[]      aSelectionParams,
                                              String        sGroupBy,
                                              String        sHaving,
                                              String        sSortOrder,
                                              String        sLimit,
                                              String[]      aColumns){
        Log.d(TAG, "read [" + getTableName() + "]: selection: " + sSelection + ", groupBy: " + sGroupBy + ", having: " + sHaving + ", orderBy: " + sSortOrder + ", limit: " + sLimit);
        if(BundledDBManager.isUpgradeMode())
            return new ArrayList<>();
        setLastReadException(null);
        Exception lastEx = null;
        List<DBDataItem> result = new ArrayList<>();
        String[] cols = getColNames();
        String[] types = getColTypes();
        StringBuilder sbQuery = new StringBuilder();

        sbQuery.append("SELECT ");
        // A null or empty column list selects "*". In that case itemFromStatement still maps only
        // the schema columns and "_id".
        if(aColumns == null || aColumns.length == 0) {
            sbQuery.append("*");
        }else{
            for(int i = 0; i < aColumns.length; i++){
                sbQuery.append(aColumns[i]);
                if(i < aColumns.length - 1){
                    sbQuery.append(", ");
                }
            }
        }
        sbQuery.append(" FROM ");
        sbQuery.append(getTableName());
        // The clauses are pasted into the SQL as given. Only "?" placeholders in sSelection are
        // bound.
        if(sSelection != null && !sSelection.trim().isEmpty()){
            sbQuery.append(" WHERE ");
            sbQuery.append(sSelection);
        }
        if(sGroupBy != null && !sGroupBy.trim().isEmpty()){
            sbQuery.append(" GROUP BY ");
            sbQuery.append(sGroupBy);
        }
        if(sHaving != null && !sHaving.trim().isEmpty()){
            sbQuery.append(" HAVING ");
            sbQuery.append(sHaving);
        }
        if(sSortOrder != null && !sSortOrder.trim().isEmpty()){
            sbQuery.append(" ORDER BY ");
            sbQuery.append(sSortOrder);
        }
        if(sLimit != null && !sLimit.trim().isEmpty()){
            sbQuery.append(" LIMIT ");
            sbQuery.append(sLimit);
        }
        sbQuery.append(";");
        String sQuery = sbQuery.toString();
        Log.d(TAG, "read: " + sQuery);

        try{
            SQLiteStatement statement = getDbIfNeed().prepare(sQuery);
            //noinspection TryFinallyCanBeTryWithResources
            try{
                // Bind selection parameters if provided
                if(aSelectionParams != null && aSelectionParams.length > 0){
                    for(int i = 0; i < aSelectionParams.length; i++) {
                        statement.bindText(i + 1, aSelectionParams[i]);
                    }
                }

                // Execute the query and iterate through results
                int stepExceptionsCount = 0;
                int itemFSExceptionsCount = 0;
                // The loop ends when step() runs out of rows or when either error limit is
                // reached. After a failed step the loop tries the next one; after a failed
                // conversion it drops that row.
                while (stepExceptionsCount < MAX_STEP_EXCEPTIONS && itemFSExceptionsCount < MAX_ITEM_FROM_STMT_EXCEPTIONS) {
                    try {
                        if (!statement.step())
                            break;
                    }catch(Exception e){
                        stepExceptionsCount++;
                        setLastReadException(e);
                        Log.e(TAG, "read [" + getTableName() + "], step/move", e);
                        continue;
                    }
                    try{
                        DBDataItem item = itemFromStatement(statement, cols, types);
                        result.add(item);
                    }catch(Exception e){
                        itemFSExceptionsCount++;
                        setLastReadException(e);
                        Log.e(TAG, "read [" + getTableName() + "], itemFromStatement", e);
                    }
                }
                // The crash service is told only when a limit was hit. Smaller error counts show
                // up only in the log and in getLastReadException().
                if(stepExceptionsCount >= MAX_STEP_EXCEPTIONS || itemFSExceptionsCount >= MAX_ITEM_FROM_STMT_EXCEPTIONS)
                    Log.logToCrashServiceIfNeeded(TAG, "read [" + getTableName() + "], step ex: " + stepExceptionsCount + ", itemFS ex: " + itemFSExceptionsCount);
            }finally{
                if(statement != null)
                    statement.close();
            }
        }catch(Exception e){
            lastEx = e;
            // A prepare or bind failure ends the read with whatever rows were already collected,
            // which may be none.
            setLastReadException(lastEx);
        }
        if(lastEx != null)
            Log.exceptionLogAndSendToCrashService(TAG, "read [" + getTableName() + "]", lastEx);
        Log.d(TAG, "read [" + getTableName() + "], size: " + result.size() + (result.size() < 11 && AppBase.isDev() ? ", result: " + result : ""));
        return result;
    }

    /*
    Read DBDataItem(s) from internal database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sSelection: where clause (without "WHERE (e.g. "column1='aaa' AND column2> 0")
        aSelectionParams: parameters for sSelection query
        sGroupBy: group by clause
        sHaving: having clause
        sSortOrder: sort order clause
        sLimit: limit clause
    Return:
        List<DBDataItem> with columns names, if found in db scheme / casted by col type. Id column is added by default.
    */
    public List<DBDataItem> read(String   sSelection,
                                 String[] aSelectionParams,
                                 String   sGroupBy,
                                 String   sHaving,
                                 String   sSortOrder,
                                 String   sLimit){
        // Asks for "_id" plus every schema column, blobs included.
        return read(sSelection, aSelectionParams, sGroupBy, sHaving, sSortOrder, sLimit, getAllColumns());
    }

    /*
    Read DBDataItem(s) without "blob" columns from database table.
    Parameters:
        sSelection: where clause (without "WHERE", e.g. "column1='aaa'")
        aSelectionParams: parameters for sSelection query
        sGroupBy: group by clause
        sHaving: having clause
        sSortOrder: sort order clause
        sLimit: limit clause
    Return:
        List<DBDataItem>
    */
    public List<DBDataItem> readWithoutBlob(String   sSelection,
                                            String[] aSelectionParams,
                                            String   sGroupBy,
                                            String   sHaving,
                                            String   sSortOrder,
                                            String   sLimit){
        // Blob columns are not selected, so the returned items have no keys for them.
        return read(sSelection, aSelectionParams, sGroupBy, sHaving, sSortOrder, sLimit, getAllColumnsWithoutBlob());
    }

    /*
    Read one DBDataItem from database table. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sSelection: where clause (without "WHERE", e.g. "endTime=0")
        aSelectionParams: parameters for sSelection query
        sGroupBy: group by clause
        sHaving: having clause
        sSortOrder: sort order clause, e.g. "startTime DESC"
    Return:
        DBDataItem or null
    */
    public DBDataItem readOne(String   sSelection,
                              String[] aSelectionParams,
                              String   sGroupBy,
                              String   sHaving,
                              String   sSortOrder){
        // LIMIT 1 is applied in SQL, so at most one row is converted. An error or no match both
        // give null.
        List<DBDataItem> list = read(sSelection, aSelectionParams, sGroupBy, sHaving, sSortOrder, "1");
        return (list.isEmpty() ? null : list.get(0));
    }

    /*
    Read one DBDataItem from database table where sColumn equals oValue. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sColumn: column
        oValue: value to select for
    Return:
        DBDataItem or null
    */
    public DBDataItem readOneByColumn(String sColumn, Object oValue){
        // The value is bound as String.valueOf(oValue), so a null oValue matches the text "null",
        // never SQL NULL. sColumn goes into the SQL unquoted.
        return readOne(sColumn + "=?", new String[]{String.valueOf(oValue)}, null, null, null);
    }

    /*
    Create DBDataItem from SQLiteStatement at current position, using specified columns and types.
    Parameters:
        stmt: SQLiteStatement
        columns: result columns names
        columnTypes: result columns types
    Return:
        DBDataItem
    Throws:
        Exception
    */
    private DBDataItem itemFromStatement(SQLiteStatement stmt, String[] columns, String[] columnTypes)
        throws Exception{

        // Values are converted by the schema type, not by the storage type SQLite reports. Only
        // NULL is read from the row itself.
        DBDataItem item = new DBDataItem();

        // Get the ID column first
        int numColumns = stmt.getColumnCount();
        // The id is found by name. If the result has no "_id" column, the item keeps whatever id
        // DBDataItem starts with.
        for(int i = 0; i < numColumns; i++) {
            if(COL_ID_NAME.equals(stmt.getColumnName(i))) {
                item.setId(stmt.getInt(i));
                break; // ID is already found
            }
        }

        // Process remaining columns
        for(int colIndex = 0; colIndex < columns.length; colIndex++) {
            String colName = columns[colIndex];
            String colType = columnTypes[colIndex];

            // Find column index in result set
            int columnIndex = -1;
            // Columns are matched by name, so their order in the SELECT doesn't matter. The cost
            // grows with schema columns times result columns.
            for(int i = 0; i < numColumns; i++) {
                if(colName.equals(stmt.getColumnName(i))) {
                    columnIndex = i;
                    break;
                }
            }

            // A schema column left out of the SELECT gets no key in the item at all. This is
            // different from a NULL value, which is stored as a null.
            if(columnIndex == -1)
                continue; // Column not found in result set

            // Check for null values
            int columnType = stmt.getColumnType(columnIndex);
            if(columnType == SQLITE_TYPE_NULL) {
                item.set(colName,null);
                continue;
            }

            // Get value based on column type
            Object value;
            // An unknown or empty type falls back to text, the same way bindItemToStatement does.
            switch (colType) {
                case COL_TYPE_BLOB:
                    value = stmt.getBlob(columnIndex);
                    break;
                case COL_TYPE_INTEGER:
                    value = stmt.getInt(columnIndex);
                    break;
                case COL_TYPE_BIGINT:
                    value = stmt.getLong(columnIndex);
                    break;
                case COL_TYPE_REAL:
                    value = stmt.getDouble(columnIndex);
                    break;
                case COL_TYPE_TEXT:
                default:
                    value = stmt.getText(columnIndex);
                    break;
            }

            // Set value in item
            item.set(colName, value);
        }

        return item;
    }


    /*
    Execute query on database. In case of an exception, it is sent to CrashService, if available.
    Parameters:
        sQuery: query to be executed
    Return:
        List<DBDataItem> with columns names, if found in db scheme / casted by col type. Id column is added by default.
    */
    public synchronized List<DBDataItem> readByQuery(final String sQuery){
        Log.d(TAG, "readByQuery [" + getTableName() + "]: " + sQuery);
        // The query runs as given, with no parameter binding. Rows are built the same way as in
        // read().
        if(TextUtils.isEmpty(sQuery) || BundledDBManager.isUpgradeMode())
            return new ArrayList<>();
        setLastReadException(null);
        Exception lastEx = null;
        List<DBDataItem> result = new ArrayList<>();
        String[] cols = getColNames();
        String[] types = getColTypes();

        // Execute the query and iterate through results
        int stepExceptionsCount = 0, itemFSExceptionsCount = 0;
        try{
            SQLiteStatement statement = getDbIfNeed().prepare(sQuery);
            //noinspection TryFinallyCanBeTryWithResources
            try{
                while (stepExceptionsCount < MAX_STEP_EXCEPTIONS && itemFSExceptionsCount < MAX_ITEM_FROM_STMT_EXCEPTIONS) {
                    try {
                        // step() moves cursor to the next row
                        if (!statement.step())
                            break;
                    }catch(Exception e){
                        stepExceptionsCount++;
                        setLastReadException(e);
                        Log.e(TAG, "readByQuery [" + getTableName() + "], step", e);
                        continue;
                    }
                    try{
                        DBDataItem item = itemFromStatement(statement, cols, types);
                        result.add(item);
                    }catch(Exception e){
                        itemFSExceptionsCount++;
                        setLastReadException(e);
                        Log.e(TAG, "readByQuery [" + getTableName() + "], itemFromStatement", e);
                    }
                }
                if(stepExceptionsCount >= MAX_STEP_EXCEPTIONS || itemFSExceptionsCount >= MAX_ITEM_FROM_STMT_EXCEPTIONS)
                    Log.logToCrashServiceIfNeeded(TAG, "readByQuery [" + getTableName() + "], step ex: " + stepExceptionsCount + ", itemFC ex: " + itemFSExceptionsCount);
            }finally{
                if(statement != null)
                    statement.close();
            }
        }catch(Exception e){
            lastEx = e;
            setLastReadException(lastEx);
        }
        if(lastEx != null)
            Log.exceptionLogAndSendToCrashService(TAG, "readByQuery [" + getTableName() + "]", lastEx);
        Log.d(TAG, "readByQuery [" + getTableName() + "], size: " + result.size() + (result.size() < 11 && AppBase.isDev() ? ", result: " + result : ""));
        return result;
    }


    /*
    Drop database table and recreate it with createCommands().
    */
    public synchronized void truncate(){
        Log.d(TAG, "truncate [" + getTableName() + "]");
        if(BundledDBManager.isUpgradeMode())
            return;
        List<String> allCommands = new ArrayList<>();
        // The table must be dropped first, because createCommands() uses plain CREATE TABLE and
        // would fail if the table still exists.
        String query = "DROP TABLE IF EXISTS " + getTableName() + ";";
        Log.d(TAG, "truncate [" + getTableName() + "]: " + query);
        try {
            SQLiteStatement statement = getDbIfNeed().prepare(query);
            //noinspection TryFinallyCanBeTryWithResources,unused
            try {
                statement.step();
            } finally {
                if (statement != null) statement.close();
            }

            // The table is already dropped at this point. If any create command fails, the table
            // may be left missing, and the error is only logged.
            allCommands.addAll(createCommands());
            if(!allCommands.isEmpty()) {
                for(String command : allCommands) {
                    Log.d(TAG, "truncate [" + getTableName() + "]: " + command);
                    statement = getDbIfNeed().prepare(command);
                    //noinspection TryFinallyCanBeTryWithResources,unused
                    try {
                        statement.step();
                    } finally {
                        if (statement != null) statement.close();
                    }
                }
            }
        }catch(Exception e){
            Log.e(TAG, "truncate [" + getTableName() + "]", e);
        }
    }

    /*
    To be overridden to import data to database.
    Parameters:
        sSource: data source
        helper: import helper
    Return:
        true if succeed
    */
    public boolean importData(String sSource, ad helper){
        return true;
    }

    //Return all commands to create this data source table and index(es) in database.
    public List<String> createCommands(){
        String[] cols = getColNames();
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // "_id" is always the autoincrement primary key, so insert() never binds it.
        sb.append("CREATE TABLE ").append(getTableName()).append(" (").append(COL_ID_NAME).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        if(cols != null)
            for(String col : cols){
                String type = getColType(col);
                sb.append(", ").append(col).append(" ").append(TextUtils.isEmpty(type) ? COL_TYPE_TEXT : type);
            }
        sb.append(");");
        result.add(sb.toString());

        // getColIndexes() must not return null; an empty array means no indexes. Each index is
        // named table_column, e.g. "notes_time" for table "notes" and column "time".
        String[] indexes = getColIndexes();
        for(String index : indexes){
            result.add("CREATE INDEX " + getTableName() + "_" + index + " ON " + getTableName() + " (" + index + ");");
        }
        return result;
    }

    //Return all commands to drop and re-create this data source table and index(es) in database.
    public List<String> upgradeCommands(){
        List<String> result = new ArrayList<>();
        result.add("DROP TABLE IF EXISTS " + getTableName() + ";");
        result.addAll(createCommands());
        return result;
    }

    /*
    Get rows of this data source as JSON strings to back up.
    Return:
        List<String>
    */
    public List<String> backupList(){
        Log.d(TAG, "backupList [" + getTableName() + "]");
        List<String> result = new ArrayList<>();
        long backupLimit = backupLimit();
        // The newest rows come first, by descending _id. With a limit of 0 or less, the whole
        // table is backed up.
        List<DBDataItem> alItems = read(null, null, null, null, COL_ID_NAME + " DESC", backupLimit > 0 ? backupLimit + "" : null);
        if(alItems.isEmpty()){
            Log.d(TAG, "backupList, no items");
            return result;
        }
        for(DBDataItem item : alItems){
            Map<String, Object> data = item.getData();
            if(data == null) {
                Log.d(TAG, "backupList, item data is null, continue");
                continue;
            }
            // "_id" is added to the map so the JSON row carries the id next to the column values.
            data.put(COL_ID_NAME, item.getId());
            String sRow = null;
            // A row that can't be turned into JSON is skipped and the rest still go into the
            // backup.
            try{
                sRow = HJSON.toJSON(data).toString();
            }catch(Exception e){
                Log.e(TAG, "backupList", e);
            }
            if(sRow == null) {
                Log.d(TAG, "backupList, sRow is null, continue");
                continue;
            }
            Log.d(TAG, "backupList, add row: " + sRow);
            result.add(sRow);
        }
        return result;
    }

}
