package net.lormelix.util.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lormelix.util.AppBase;
import net.lormelix.util.HJSON;
import net.lormelix.util.Log;

import unnamed.DBDataImporter;
import unnamed.DBConnection;
import unnamed.DBStatement;
import unnamed.DBWriteLock;
import unnamed.NumberUtils;
import unnamed.ObjectUtils;
import unnamed.StringUtils;

/**
 * Base class for a single SQLite table: schema, reading and writing of {@link DBDataItem}s.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess", "UnusedReturnValue", "unused"})
public abstract class DBDataSource {
    private static final String TAG = "DBDataSource";   //log tag

    public static final String COL_ID_NAME = "_id";

    // Declared types known to the bind and read mapping. Any other type string is treated as text.
    public static final String COL_TYPE_BIGINT = "BIGINT";
    public static final String COL_TYPE_INTEGER = "INTEGER";
    public static final String COL_TYPE_TEXT = "TEXT";
    public static final String COL_TYPE_REAL = "REAL";
    public static final String COL_TYPE_BLOB = "BLOB";

    // Caps for the read loops. A failing step is retried, so without a cap a statement that keeps
    // failing would loop forever.
    protected static final int MAX_STEP_EXCEPTIONS = 20;            //max step exceptions
    protected static final int MAX_ITEM_FROM_STMT_EXCEPTIONS = 100; //max itemFromStmt exceptions

    // Static, so shared by the data sources of every table, not kept per table.
    protected static int importedCountAll = 0;
    protected static int importedCount = 0;
    protected static int importedCountExisting = 0;
    // Set only by query() and reset to 0 at each call. Since it is static, a query on another
    // table overwrites it.
    protected static long changesCount = 0;           //changes() result count, how many rows was affected, i.e. by delete or update

    // Set by read(), readByQuery() and SELECT query() calls, and cleared at the start of each, so
    // it reflects only the latest read.
    private Exception lastReadException = null;     //reference to last read() exception data

    public abstract DBConnection getDbIfNeed();

    /**
     * Hook for importing data, the default implementation does nothing.
     *
     * @return true
     */
    public boolean importData(String pathOfOldDB, DBDataImporter dataImporter) {
        return true;
    }

    /**
     * Get table name.
     *
     * @return table name
     */
    public abstract String getTableName();

    /**
     * Get column names, without the _id column, which is added automatically.
     *
     * @return column names
     */
    public abstract String[] getColNames();

    /**
     * Get column types. Return valid SQLITE type, like {@link #COL_TYPE_TEXT} or {@link #COL_TYPE_INTEGER}.
     *
     * @return column types
     */
    public abstract String[] getColTypes();

    /**
     * Get column indexes
     *
     * @return column indexes
     */
    public abstract String[] getColIndexes();

    /**
     * Backup limit, used as LIMIT in backupList(). 0 or less means no limit.
     *
     * @return backup limit
     */
    public abstract long backupLimit();

    /**
     * Get table DB CREATE TABLE, INDEX commands
     *
     * @return commands
     */
    public List<String> createCommands() {
        // _id is always the first column and the rowid alias. getColNames() may be null here,
        // which gives a table with only _id. Example: {"name","age"} with TEXT and INTEGER gives
        // "CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER);".
        String[] cols = getColNames();
        List<String> list = new ArrayList<>();
        StringBuilder sbCreate = new StringBuilder("CREATE TABLE " + getTableName() + " (" + COL_ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT");
        if (cols != null) {
            for (String col : cols) {
                String colType = getColType(col);
                sbCreate.append(", ").append(col).append(" ").append(TextUtils.isEmpty(colType) ? col : colType);
            }
        }
        list.add(sbCreate.append(");").toString());

        // Unlike getColNames(), getColIndexes() must not be null; return an empty array for no
        // indexes. Each index is named table_column, e.g. t_name.
        for (String colIndex : getColIndexes())
            list.add("CREATE INDEX " + getTableName() + "_" + colIndex + " ON " + getTableName() + " (" + colIndex + ");");

        return list;
    }

    /**
     * Get table DB upgrade commands
     *
     * @return commands
     */
    public List<String> upgradeCommands() {
        List<String> list = new ArrayList<>();
        // Upgrading drops the table, so all existing rows are lost.
        list.add("DROP TABLE IF EXISTS " + getTableName() + ";");
        list.addAll(createCommands());
        return list;
    }

    /**
     * Get all column names
     *
     * @return all column names
     */
    public String[] getAllColumns() {
        String[] cols = getColNames();
        // Here getColNames() must not be null. Example: {"name","age"} gives {"_id","name","age"}.
        String[] colsAll = new String[cols.length + 1];
        colsAll[0] = COL_ID_NAME;
        System.arraycopy(cols, 0, colsAll, 1, cols.length);
        return colsAll;
    }

    /**
     * Get all columns without blob data. Note, that _id is included.
     *
     * @return all column names without blobs
     */
    public String[] getAllColumnsWithoutBlob() {
        List<String> list = new ArrayList<>();
        list.add(COL_ID_NAME);
        String[] cols = getColNames();
        String[] colTypes = getColTypes();
        // getColNames() and getColTypes() are parallel arrays: the type at i belongs to the column
        // at i. The name array must be at least as long as the type array.
        for (int i = 0; i < colTypes.length; i++) {
            if (!TextUtils.equals(colTypes[i], COL_TYPE_BLOB))
                list.add(cols[i]);
        }
        String[] colsAll = new String[list.size()];
        list.toArray(colsAll);
        return colsAll;
    }

    /**
     * Get column type from column name
     *
     * @param col column name
     * @return column type by column name or null - if out or col name not found
     */
    public String getColType(String col) {
        List<String> list = Arrays.asList(getColNames());
        int x = list.indexOf(col);
        // A name with no type at the same index also yields null.
        if (x >= 0 && x <= getColTypes().length - 1) {
            return getColTypes()[x];
        } else {
            return null;
        }
    }

    public static int getImportedCountAll() {
        return importedCountAll;
    }

    public static int getImportedCount() {
        return importedCount;
    }

    public static int getImportedCountExisting() {
        return importedCountExisting;
    }

    /**
     * @return rows affected
     */
    public static long getChangesCount() {
        return changesCount;
    }

    /**
     * Insert item.
     *
     * @param item to insert and it's set ide
     * @return last inserted id
     */
    public synchronized long insert(DBDataItem item) {
        Log.d(TAG, "insert [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        // Returns -1 for a null item or while DBManager is in upgrade mode, and then the item's id
        // is left unchanged.
        if (item == null || DBManager.isUpgradeMode())
            return -1;

        // The write lock is shared by all tables. synchronized alone would only serialise calls on
        // this one object.
        try (DBWriteLock ignored = new DBWriteLock(DBManager.writeLock)) {
            long id = -1;
            String[] cols = getColNames();
            String[] colTypes = getColTypes();
            StringBuilder sbCols = new StringBuilder(), sbBinds = new StringBuilder();
            // _id is not in the column list, so every insert gets a new id. OR REPLACE only acts
            // when some other unique constraint conflicts. Example: columns {"name","age"} give
            // "INSERT OR REPLACE INTO t (name, age) VALUES (?, ?);".
            sbCols.append("INSERT OR REPLACE INTO ").append(getTableName()).append(" (");
            for (int i = 0; i < cols.length; ++i) {
                sbCols.append(cols[i]);
                sbBinds.append("?");
                if (i < cols.length - 1) {
                    sbCols.append(", ");
                    sbBinds.append(", ");
                }
            }
            sbCols.append(") VALUES (").append(sbBinds).append(");");
            Log.d(TAG, "insert: " + sbCols);
            try (DBStatement st = getDbIfNeed().prepare(sbCols.toString())) {
                bindItemToStatement(st, item, cols, colTypes);
                st.step();

                // get last record inserted ID
                try (DBStatement st2 = getDbIfNeed().prepare("SELECT last_insert_rowid();")) {
                    if (st2.step())
                        id = st2.getLong(0);
                }

            } catch (Exception e) {
                DBManager.logAndSendIfNeeded(TAG + ", insert", e, false);
            }
            // On failure id stays -1 and is still written to the item. The cast to int cuts ids
            // above Integer.MAX_VALUE.
            item.setId((int) id);
            return id;
        }
    }

    /**
     * Delete row.
     *
     * @param item to delete
     * @return deleted rows
     */
    public synchronized int delete(DBDataItem item) {
        Log.d(TAG, "delete [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        if (item == null || DBManager.isUpgradeMode())
            return -1;

        try (DBWriteLock ignored = new DBWriteLock(DBManager.writeLock)) {
            int cnt;

            String sqlDelete = "DELETE FROM " + getTableName() + " WHERE " + COL_ID_NAME + " = ?;";
            Log.d(TAG, "delete: " + sqlDelete + ", id: " + item.getId());
            try (DBStatement st = getDbIfNeed().prepare(sqlDelete)) {
                st.bindLong(1, item.getId());
                st.step();

                // how many rows deleted
                try (DBStatement st2 = getDbIfNeed().prepare("SELECT changes();")) {
                    cnt = 0;
                    if (st2.step())
                        cnt = (int) st2.getLong(0);
                }

            } catch (Exception e) {
                DBManager.logAndSendIfNeeded(TAG + ", delete [" + getTableName() + "]", e, false);
                cnt = -1;
            }
            return cnt;
        }
    }

    /**
     * Update item
     *
     * @param item for update
     * @return affected rows (expected = 1)
     */
    public synchronized int update(DBDataItem item) {
        Log.d(TAG, "update [" + getTableName() + "]" + (AppBase.isDev() ? ": " + item : ""));
        if (item == null || DBManager.isUpgradeMode())
            return -1;

        try (DBWriteLock ignored = new DBWriteLock(DBManager.writeLock)) {
            // Stays -1 if preparing, binding or stepping throws.
            int cnt = -1;
            String[] cols = getColNames();
            String[] colTypes = getColTypes();
            StringBuilder sbCols = new StringBuilder();
            // Example: columns {"name","age"} give "UPDATE t SET name=?, age=? WHERE _id = ?;",
            // with the id bound at position 3 (cols.length + 1). Every column is written, so a
            // null field in the item sets that column to NULL.
            sbCols.append("UPDATE ").append(getTableName()).append(" SET ");
            for (int i = 0; i < cols.length; ++i) {
                sbCols.append(cols[i]).append("=?");
                if (i < cols.length - 1)
                    sbCols.append(", ");
            }
            sbCols.append(" WHERE ").append(COL_ID_NAME).append(" = ?;");
            Log.d(TAG, "update: " + sbCols);
            try (DBStatement st = getDbIfNeed().prepare(sbCols.toString())) {
                bindItemToStatement(st, item, cols, colTypes);
                st.bindLong(cols.length + 1, item.getId());
                st.step();

                // how many rows affected
                try (DBStatement st2 = getDbIfNeed().prepare("SELECT changes();")) {
                    if (st2.step())
                        cnt = (int) st2.getLong(0);
                }

            } catch (Exception e) {
                DBManager.logAndSendIfNeeded(TAG + ", update [" + getTableName() + "]", e, false);
            }
            return cnt;
        }
    }

    /**
     * Drop the table and create it again, empty.
     */
    public synchronized void truncate() {
        Log.d(TAG, "truncate [" + getTableName() + "]");
        if (DBManager.isUpgradeMode())
            return;

        try (DBWriteLock ignored = new DBWriteLock(DBManager.writeLock)) {
            try {
                // Drop, then recreate. Errors are only logged, and if the drop succeeds but a
                // create command fails, the table is left missing.
                String sqlTrunc = "DROP TABLE IF EXISTS " + getTableName() + ";";
                Log.d(TAG, "truncate [" + getTableName() + "]: " + sqlTrunc);
                try (DBStatement st = getDbIfNeed().prepare(sqlTrunc)) {
                    st.step();
                }

                List<String> list = createCommands();
                if (!list.isEmpty()) {
                    for (String cmd : list) {
                        Log.d(TAG, "truncate [" + getTableName() + "]: " + cmd);
                        try (DBStatement st = getDbIfNeed().prepare(cmd)) {
                            st.step();
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "truncate [" + getTableName() + "]", e);
            }
        }
    }

    /**
     * Select rows, all columns.
     *
     * @return selected rows
     */
    public List<DBDataItem> read(String sqlWhereCond, String[] sqlWhereArgs, String sqlGroupBy, String sqlHaving, String sqlOrderBy, String sqlLimit) {
        return read(sqlWhereCond, sqlWhereArgs, sqlGroupBy, sqlHaving, sqlOrderBy, sqlLimit, getAllColumns());
    }

    /**
     * Read without blobs
     *
     * @param sqlWhereCond cond
     * @param sqlWhereArgs cond args
     * @param sqlGroupBy   group by args
     * @param sqlHaving    having args
     * @param sqlOrderBy   order by cond
     * @param sqlLimit     limit
     * @return list of selected rows
     */
    public List<DBDataItem> readWithoutBlob(String sqlWhereCond, String[] sqlWhereArgs, String sqlGroupBy, String sqlHaving, String sqlOrderBy, String sqlLimit) {
        return read(sqlWhereCond, sqlWhereArgs, sqlGroupBy, sqlHaving, sqlOrderBy, sqlLimit, getAllColumnsWithoutBlob());
    }

    /**
     * Select rows.
     *
     * @param sqlWhereCond   WHERE condition
     * @param sqlWhereArgs   values bound as text to the "?" placeholders in sqlWhereCond
     * @param sqlGroupBy     GROUP BY condition
     * @param sqlHaving      HAVING condition
     * @param sqlOrderBy     ORDER BY condition
     * @param sqlLimit       LIMIT count
     * @param selColumnNames select column names as expression strings, like in SQL; "*" is used if null or empty.
     *                       Only columns named like in getColNames() (and {@link #COL_ID_NAME}) are put into items.
     * @return selected rows or empty list if no data or failed to read
     */
    public synchronized List<DBDataItem> read(String sqlWhereCond, String[] sqlWhereArgs, String sqlGroupBy, String sqlHaving, String sqlOrderBy, String sqlLimit, String[] selColumnNames) {
        Log.d(TAG, "read [" + getTableName() + "]: selection: " + sqlWhereCond + ", groupBy: " + sqlGroupBy + ", having: " + sqlHaving + ", orderBy: " + sqlOrderBy + ", limit: " + sqlLimit);
        if (DBManager.isUpgradeMode())
            return new ArrayList<>();

        // Cleared first so callers can check wasLastReadException() after this call. An empty list
        // alone cannot tell "no rows" from "failed".
        this.setLastReadException(null);    // reset

        List<DBDataItem> list = new ArrayList<>();
        String[] cols = getColNames();
        String[] colTypes = getColTypes();

        StringBuilder sbCols = new StringBuilder();
        sbCols.append("SELECT ");
        if (selColumnNames != null && selColumnNames.length != 0) {
            for (int i = 0; i < selColumnNames.length; i++) {
                sbCols.append(selColumnNames[i]);
                if (i < selColumnNames.length - 1)
                    sbCols.append(", ");
            }
        } else
            sbCols.append("*");
        sbCols.append(" FROM ").append(getTableName());

        // Only sqlWhereArgs are bound. The condition, GROUP BY, HAVING, ORDER BY and LIMIT strings
        // are pasted into the SQL as given, and blank or null parts are left out.
        if (sqlWhereCond != null && !sqlWhereCond.trim().isEmpty())
            sbCols.append(" WHERE ").append(sqlWhereCond);

        if (sqlGroupBy != null && !sqlGroupBy.trim().isEmpty())
            sbCols.append(" GROUP BY ").append(sqlGroupBy);

        if (sqlHaving != null && !sqlHaving.trim().isEmpty())
            sbCols.append(" HAVING ").append(sqlHaving);

        if (sqlOrderBy != null && !sqlOrderBy.trim().isEmpty())
            sbCols.append(" ORDER BY ").append(sqlOrderBy);

        if (sqlLimit != null && !sqlLimit.trim().isEmpty())
            sbCols.append(" LIMIT ").append(sqlLimit);

        sbCols.append(";");

        Log.d(TAG, "read: " + sbCols);
        try (DBStatement st = getDbIfNeed().prepare(sbCols.toString())) {
            // Every argument is bound as text, by position starting at 1.
            if (sqlWhereArgs != null && sqlWhereArgs.length > 0)
                for (int i = 0; i < sqlWhereArgs.length; i++)
                    st.bindText(i + 1, sqlWhereArgs[i]);

            // step
            int stExCnt = 0, itemFsExCnt = 0;
            // A step that throws is retried by the next step() call. The loop gives up after 20
            // step failures or 100 mapping failures and returns the rows gathered so far.
            while (stExCnt < MAX_STEP_EXCEPTIONS && itemFsExCnt < MAX_ITEM_FROM_STMT_EXCEPTIONS) {
                try {
                    if (!st.step())
                        break;
                } catch (Exception e) {
                    stExCnt++;
                    this.setLastReadException(e);
                    Log.e(TAG, "read [" + getTableName() + "], step/move", e);
                    continue;
                }

                // itemFromStatement, this will bind data to item and add item to list
                try {
                    // A row that fails to map is skipped, not added as a partial item.
                    list.add(itemFromStatement(st, cols, colTypes));
                } catch (Exception e) {
                    itemFsExCnt++;
                    this.setLastReadException(e);
                    Log.e(TAG, "read [" + getTableName() + "], itemFromStatement", e);
                }
            }

            if (stExCnt >= MAX_STEP_EXCEPTIONS || itemFsExCnt >= MAX_ITEM_FROM_STMT_EXCEPTIONS)
                Log.logToCrashServiceIfNeeded(TAG, "read [" + getTableName() + "], step ex: " + stExCnt + ", itemFS ex: " + itemFsExCnt);

        } catch (Exception e) {
            this.setLastReadException(e);
            DBManager.logAndSendIfNeeded(TAG + ", read [" + getTableName() + "]", e, false);
        }

        int listSize = list.size();
        // Rows are printed only when AppBase.isDev() and the result has at most 10 rows.
        Log.d(TAG, "read [" + getTableName() + "], size: " + listSize + (listSize < 11 && AppBase.isDev() ? ", result: " + list : ""));
        return list;
    }

    /**
     * Read by given query
     *
     * @param sqlQuery query
     * @return result or empty list if fails
     */
    public synchronized List<DBDataItem> readByQuery(String sqlQuery) {
        Log.d(TAG, "readByQuery [" + getTableName() + "]: " + sqlQuery);
        if (TextUtils.isEmpty(sqlQuery) || DBManager.isUpgradeMode())
            return new ArrayList<>();

        this.setLastReadException(null);    // reset

        List<DBDataItem> list = new ArrayList<>();
        String[] cols = getColNames();
        String[] colTypes = getColTypes();
        // sqlQuery runs as given, with no bound arguments. Its result columns are mapped by name,
        // as in read().
        try (DBStatement st = getDbIfNeed().prepare(sqlQuery)) {
            // step
            int stExCnt = 0, itemFsExCnt = 0;
            while (stExCnt < MAX_STEP_EXCEPTIONS && itemFsExCnt < MAX_ITEM_FROM_STMT_EXCEPTIONS) {
                try {
                    if (!st.step())
                        break;
                } catch (Exception e) {
                    stExCnt++;
                    this.setLastReadException(e);
                    Log.e(TAG, "readByQuery [" + getTableName() + "], step", e);
                    continue;
                }

                // itemFromStatement, this will bind data to item and add item to list
                try {
                    list.add(itemFromStatement(st, cols, colTypes));
                } catch (Exception e) {
                    itemFsExCnt++;
                    this.setLastReadException(e);
                    Log.e(TAG, "readByQuery [" + getTableName() + "], itemFromStatement", e);
                }
            }

            if (stExCnt >= MAX_STEP_EXCEPTIONS || itemFsExCnt >= MAX_ITEM_FROM_STMT_EXCEPTIONS)
                Log.logToCrashServiceIfNeeded(TAG, "readByQuery [" + getTableName() + "], step ex: " + stExCnt + ", itemFC ex: " + itemFsExCnt);

        } catch (Exception e) {
            this.setLastReadException(e);
            DBManager.logAndSendIfNeeded(TAG + ", readByQuery [" + getTableName() + "]", e, false);
        }

        int listSize = list.size();
        Log.d(TAG, "readByQuery [" + getTableName() + "], size: " + listSize + (listSize < 11 && AppBase.isDev() ? ", result: " + list : ""));
        return list;
    }

    /**
     * Get items count in the table
     *
     * @param sqlWhereCond cond
     * @return count
     */
    public long readCount(String sqlWhereCond) {
        // The count is aliased c so it can be picked from the row map. query() returns an empty
        // list on failure or in upgrade mode, so those cases read as 0, the same as an empty
        // table.
        List<Map<String, Object>> list = query("SELECT COUNT(*) AS c FROM " + getTableName()
                + (TextUtils.isEmpty(sqlWhereCond) ? "" : StringUtils.concat(" WHERE ", sqlWhereCond)));
        if (!list.isEmpty()) {
            Map<String, Object> m = list.get(0);
            if (m != null) {
                return NumberUtils.toNumber(m.get("c"), 0L).longValue();
            }
        }
        return 0;
    }

    /**
     * Read single row
     *
     * @return result or null if not found
     */
    public DBDataItem readOne(String sqlWhereCond, String[] sqlWhereArgs, String sqlGroupBy, String sqlHaving, String sqlOrderBy) {
        // LIMIT 1 is added here. Returns null when no row matches or the read failed.
        List<DBDataItem> list = read(sqlWhereCond, sqlWhereArgs, sqlGroupBy, sqlHaving, sqlOrderBy, "1");
        if (!list.isEmpty())
            return list.get(0);
        else
            return null;
    }

    /**
     * Read single row by column name and value
     *
     * @param column name
     * @param value  cond value, bound as text
     * @return result or null if not found
     */
    public DBDataItem readOneByColumn(String column, Object value) {
        // The value goes through String.valueOf, so null becomes the text "null" and does not
        // match SQL NULL. column itself is pasted into the SQL unbound.
        return readOne(column + "=?", new String[]{String.valueOf(value)}, null, null, null);
    }

    /**
     * Select rows by raw query, no mapping.
     *
     * @param sql query
     * @return list of maps with values or empty list
     */
    public synchronized List<Map<String, Object>> query(String sql) {
        Log.d(TAG, "query [" + getTableName() + "]: " + sql);

        if (TextUtils.isEmpty(sql) || DBManager.isUpgradeMode())
            return new ArrayList<>();

        // This counter is static and reset on every call, so a SELECT or a failed statement leaves
        // it at 0, whatever table ran before.
        changesCount = 0;

        // The statement kind is taken from the leading keyword, ignoring case and outer
        // whitespace. "select" must be followed by a space, so a query starting with "select" and
        // a newline, or a WITH query, is not treated as a read for lastReadException.
        boolean isSelect = sql.toLowerCase().trim().startsWith("select ");
        boolean isDelete = false, isUpdate = false;
        if (isSelect) {
            this.setLastReadException(null);    // reset
        } else {
            isDelete = sql.toLowerCase().trim().startsWith("delete from ");
            if (!isDelete)
                isUpdate = sql.toLowerCase().trim().startsWith("update ");
        }

        DBWriteLock writeLocker = null;
        // Only DELETE and UPDATE take the shared write lock. Other statements run here without it.
        if (isDelete || isUpdate)
            writeLocker = new DBWriteLock(DBManager.writeLock);

        // The lock exists only for some statements, so it is released in finally rather than by
        // try-with-resources.
        try {
            List<Map<String, Object>> listRet = new ArrayList<>();

            // select
            try (DBStatement st = getDbIfNeed().prepare(sql)) {
                // step
                while (st.step()) {
                    // For DELETE and UPDATE, step() returns false at once, so no map is built. The
                    // loop still executes the statement.
                    Map<String, Object> map = new HashMap<>();
                    int cnt = st.getColumnCount();
                    for (int i = 0; i < cnt; i++) {
                        // Codes are SQLite's fundamental types: 1 integer, 2 float, 3 text, 4
                        // blob, 5 null. Null falls to the default branch.
                        int colType = st.getColumnType(i);
                        Object objVal;

                        // If the result has duplicate column names, the later one overwrites the
                        // earlier in the map.
                        String colName = st.getColumnName(i);
                        String colTypeName = getColType(colName); // null for columns not in getColNames()
                        switch (colType) {
                            case 1: // integer
                                try {
                                    // Integers are read as long for BIGINT and for columns not in
                                    // getColNames(), e.g. COUNT(*) AS c, so large counts are not
                                    // cut to int. Other known columns give Integer.
                                    objVal = (colTypeName == null || COL_TYPE_BIGINT.equals(colTypeName)) ? (Object) st.getLong(i) : (Object) st.getInt(i);
                                } catch (Exception e) {
                                    DBManager.logAndSendIfNeeded(TAG + ", query [" + getTableName() + "], col extraction error", e, false);
                                    objVal = null;
                                }
                                break;
                            case 2: // float
                                try {
                                    objVal = st.getDouble(i);
                                } catch (Exception e) {
                                    DBManager.logAndSendIfNeeded(TAG + ", query [" + getTableName() + "], col extraction error", e, false);
                                    objVal = null;
                                }
                                break;
                            case 4: // blob
                                try {
                                    objVal = st.getBlob(i);
                                } catch (Exception e) {
                                    DBManager.logAndSendIfNeeded(TAG + ", query [" + getTableName() + "], col extraction error", e, false);
                                    objVal = null;
                                }
                                break;
                            case 3: // text
                                try {
                                    objVal = st.getText(i);
                                } catch (Exception e) {
                                    DBManager.logAndSendIfNeeded(TAG + ", query [" + getTableName() + "], col extraction error", e, false);
                                    objVal = null;
                                }
                                break;
                            default:
                                objVal = null;
                        }
                        // NULLs and columns not listed in getColNames() are kept too, only unnamed columns are skipped
                        if (!TextUtils.isEmpty(colName))
                            map.put(colName, objVal);
                    }
                    listRet.add(map);
                }

                // changes() is read only after the statement has run to completion.
                if (isDelete || isUpdate) {
                    try (DBStatement st2 = getDbIfNeed().prepare("SELECT changes();")) {
                        if (st2.step()) {
                            changesCount = st2.getLong(0);
                            Log.d(TAG, "query, changes: " + changesCount);
                        }
                    }
                }

            } catch (Exception e) {
                if (isSelect)
                    this.setLastReadException(e);
                DBManager.logAndSendIfNeeded(TAG + ", query [" + getTableName() + "]", e, false);
            }

            if (isSelect)
                Log.d(TAG, "query, size: " + listRet.size() + (AppBase.isDev() && !listRet.isEmpty() && listRet.size() < 11 ? ", result: " + listRet : ""));

            // Rows collected before an exception are still returned, so a non-empty list does not
            // prove success.
            return listRet;
        } finally {
            if (writeLocker != null)
                writeLocker.close();
        }
    }

    /**
     * Query one raw result, no mapping
     *
     * @param sql query
     * @return db item or null if not found
     */
    public Map<String, Object> queryOne(String sql) {
        List<Map<String, Object>> list = query(sql);
        if (!list.isEmpty()) {
            Map<String, Object> m = list.get(0);
            if (m != null)
                return m;
        }
        return null;
    }

    /**
     * Query one column
     *
     * @param sql query
     * @param key key column (key of the map)
     * @return result or null if fail or not found
     */
    public Object queryOneColumn(String sql, String key) {
        // Returns null both when the key is absent and when the column value is NULL.
        Map<String, Object> m = queryOne(sql);
        if (m != null)
            return m.get(key);
        else
            return null;
    }

    /**
     * Query raw result, converted to DBDataItems
     *
     * @param sql query
     * @return list of DBDataItem
     */
    public List<DBDataItem> queryAsItems(String sql) {
        List<DBDataItem> listRet = new ArrayList<>();
        List<Map<String, Object>> list = query(sql);
        if (!list.isEmpty()) {
            for (Map<String, Object> m : list) {
                if (m != null) {
                    DBDataItem item = new DBDataItem(m);
                    // The row must select a column named _id for the item to carry its row id.
                    item.setId(NumberUtils.toInt(m.get(COL_ID_NAME)));
                    listRet.add(item);
                }
            }
        }
        return listRet;
    }

    /**
     * Get last read exception reference.
     * Only the last exception is stored.
     *
     * @return last read exception
     */
    public Exception getLastReadException() {
        return lastReadException;
    }

    /**
     * Check if wasLastReadException
     *
     * @return true if was read exception
     */
    public boolean wasLastReadException() {
        return lastReadException != null;
    }

    /**
     * Save last read exception
     *
     * @param lastReadException to save
     */
    public void setLastReadException(Exception lastReadException) {
        this.lastReadException = lastReadException;
    }

    /**
     * Binds column values from DBDataItem to DBStatement. This must be called before st.step() for insert or update command
     *
     * @param st          statement
     * @param item        data item
     * @param cols        column names
     * @param colTypes    column types
     */
    private void bindItemToStatement(DBStatement st, DBDataItem item, String[] cols, String[] colTypes) {
        // Cleared first so values from an earlier use of the statement cannot remain in parameters
        // this call leaves unbound.
        st.clearBindings();
        try {
            for (int i = 0; i < cols.length; i++) {
                String key = cols[i];
                String colType = colTypes[i];
                Object val = item.get(key);
                // Bind positions start at 1, so column i goes to position i + 1.
                int stmtCol = i + 1;
                if (val == null) {
                    st.bindNull(stmtCol);
                } else {
                    switch (colType) {
                        case COL_TYPE_INTEGER:
                            st.bindInt(stmtCol, NumberUtils.toInt(val));
                            break;
                        case COL_TYPE_BIGINT:
                            st.bindLong(stmtCol, NumberUtils.toNumber(val, 0L).longValue());
                            break;
                        case COL_TYPE_REAL:
                            st.bindDouble(stmtCol, NumberUtils.toNumber(val, 0.0).doubleValue());
                            break;
                        case COL_TYPE_BLOB:
                            // A value in a BLOB column that is not a byte[] is stored as an empty
                            // blob, not NULL.
                            byte[] buf = new byte[0];
                            if (val instanceof byte[])
                                buf = (byte[]) val;
                            st.bindBlob(stmtCol, buf);
                            break;
                        default:
                            //store as string
                            if (val instanceof CharSequence && TextUtils.isEmpty((CharSequence) val)) {
                                st.bindNull(stmtCol);
                            } else {
                                String text = ObjectUtils.toStringOr(val, "");
                                st.bindText(stmtCol, text != null ? text : "");
                            }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The caller still steps, and any parameters not yet bound
            // stay NULL.
            Log.exceptionLogAndSendToCrashService(TAG, "bindItemToStatement", e);
        }
    }

    /**
     * Read item values from DBStatement
     *
     * @param st       DBStatement with executed SELECT command, which column types must correspond to colTypes
     * @param cols     column name data
     * @param colTypes column type data
     * @return read values as map (items dataset)
     */
    private DBDataItem itemFromStatement(DBStatement st, String[] cols, String[] colTypes) {
        DBDataItem item = new DBDataItem();

        // id is taken from the column named COL_ID_NAME = "_id", if selected
        int stCols = st.getColumnCount();
        // If _id is not selected, the id is left as a new DBDataItem has it.
        for (int i = 0; i < stCols; i++) {
            if (COL_ID_NAME.equals(st.getColumnName(i))) {
                item.setId(st.getInt(i));
                break;
            }
        }

        // Result columns are matched to getColNames() by exact name, so aliases and expressions
        // not named like a column are dropped. Values are read by the declared type, not the
        // stored type.
        for (int i = 0, pos; i < cols.length; i++) {
            String key = cols[i];
            String colType = colTypes[i];

            // get
            int x = -1;
            for (pos = 0; pos < stCols; pos++) {
                if (key.equals(st.getColumnName(pos))) {
                    x = pos;
                    break;
                }
            }

            if (x == -1)
                continue;

            int stType = st.getColumnType(x);
            // 5 is SQLite's NULL type code. The key is still set, to null.
            if (stType != 5) { // 5 = null
                switch (colType) {
                    case COL_TYPE_INTEGER:
                        item.set(key, st.getInt(x)); //int
                        break;
                    case COL_TYPE_BIGINT:
                        item.set(key, st.getLong(x)); //long
                        break;
                    case COL_TYPE_REAL:
                        item.set(key, st.getDouble(x)); //double
                        break;
                    case COL_TYPE_BLOB:
                        item.set(key, st.getBlob(x)); //blob data
                        break;
                    default:    //TEXT
                        item.set(key, st.getText(x)); //string
                }
            } else {
                item.set(key, null);
            }
        }
        return item;
    }

    /**
     * Rows of the table as JSON strings, newest first, limited by backupLimit()
     *
     * @return list of JSON rows
     */
    public List<String> backupList() {
        Log.d(TAG, "backupList [" + getTableName() + "]");
        List<String> backup = new ArrayList<>();
        final long lim = backupLimit();
        // ORDER BY _id DESC puts the newest rows first. For example, backupLimit() 500 adds LIMIT
        // 500, while 0 or less passes null, so there is no LIMIT.
        List<DBDataItem> listUpg = read(null, null, null, null, COL_ID_NAME + " DESC", lim > 0 ? StringUtils.toStringOr(lim, "") : null);
        if (listUpg.isEmpty()) {
            Log.d(TAG, "backupList, no items");
            return backup;
        }

        for (DBDataItem item : listUpg) {
            Map<String, Object> ivRow = item.getData();
            if (ivRow == null) {
                Log.d(TAG, "backupList, item data is null, continue");
                continue;
            }

            // _id is put into the row map so each JSON row carries its row id.
            ivRow.put(COL_ID_NAME, item.getId());

            String sRow;
            try {
                sRow = HJSON.toJSON(ivRow).toString();
            } catch (Exception e) {
                Log.e(TAG, "backupList", e);
                sRow = null;
            }

            // Rows that fail to convert are skipped, so the list can be shorter than the rows
            // read.
            if (sRow == null) {
                Log.d(TAG, "backupList, sRow is null, continue");
                continue;
            }

            Log.d(TAG, "backupList, add row: " + sRow);
            backup.add(sRow);
        }

        return backup;
    }
}
