/*
 * Describes the notiPackage table and supplies DbDataSource with its name, columns, types, key
 * column and a connection from DBManager. getPackageId turns a package name into the row's _id and
 * stores each id it finds in packageIds, so later calls for that name skip the query.
 */
package net.lormelix.notiarch.db;

import androidx.annotation.NonNull;

import java.util.HashMap;

import net.lormelix.db.DbDataSource;

/**
 * Contains all columns of database table
 */
public class PackageTable extends DbDataSource {
    public final static String[] columns = new String[]{"updated", "package", "title", "icon"};
    public final static String[] columnTypes = new String[]{"BIGINT", "TEXT", "TEXT", "BLOB"};
    public final static String[] keyColumns = new String[]{"package"};

    /**
     * Created lazily by getPackageId and filled with Integer ids only for names that were found.
     */
    public HashMap packageIds; //key = packageName, value = packageId

    @Override
    public final String[] getIndexColumns(){
        return keyColumns;
    }

    @NonNull
    @Override
    public final String getTableName() {
        return "notiPackage";
    }

    @Override
    public final String[] getColumns() {
        return columns;
    }

    @Override
    public final String[] getColumnTypes() {
        return columnTypes;
    }

    @NonNull
    @Override
    public final androidx.sqlite.SQLiteConnection getDatabase(){
        return net.lormelix.db.DBManager.getInstance().getConnection();
    }

    /**
     * Get package id by packageName
     * @return package id or 0 if not found
     */
    public final int getPackageId(String packageName){
        int id = 0;
        if(packageIds == null)
            packageIds = new HashMap();

        if(packageIds.containsKey(packageName)){
            Integer _id = (Integer)packageIds.get(packageName);
            if(_id != null)
                id = _id;
        }else{
            //escape quotes, so the name can't break out of the SQL string literal
            String escapedName = packageName != null ? packageName.replace("'", "''") : null;
            // Doubling quotes turns com.a'b into com.a''b; a null name is concatenated as the text
            // null.
            int[] ids = queryColumnAsIntArray("SELECT _id FROM " + getTableName() + " WHERE package='" + escapedName + "' LIMIT 1");
            // Only hits are cached, so a name with no row runs a new query and returns 0 on every
            // call.
            if(ids.length != 0){
                id = ids[0];
                packageIds.put(packageName, id);
            }
        }

        return id;
    }
}
