/*
 * Describes the per-package table (update time, package name, title, icon) for DBDataSource,
 * opening the same default.db at version 3 with the same DB commands as Noti. The getters expose
 * the parallel name and type arrays, and the package column is the only index. The save and load
 * hooks pass data through unchanged.
 */
package net.lormelix.notiarch.db;

import java.util.HashMap;

import net.lormelix.util.AppBase;
import net.lormelix.util.db.DBDataItem;
import net.lormelix.util.db.DBDataSource;

public class NotiPackage extends DBDataSource {
    private static final long BACKUP_LIMIT = 0L;   //db size limit to start backup, 0:no backup, long:use custom value
    public static final String TABLE_NAME = "notiPackage";    //table name
    /**
     * Positions must match COL_TYPES and the COL_NAME_* index constants below; for example package
     * at index 1 is TEXT.
     */
    public static final String[] COL_NAMES =
            {
            "updated",
            "package",
            "title",
            "icon"
            };
    public static final String COL_NAME_UPDATED         = COL_NAMES[0];
    public static final String COL_NAME_PACKAGE         = COL_NAMES[1];
    public static final String COL_NAME_TITLE           = COL_NAMES[2];
    public static final String COL_NAME_ICON            = COL_NAMES[3];
    /**
     * These two names are not in COL_NAMES, so getColNames and getColTypes do not include them and
     * they carry no declared type here.
     */
    public static final String COL_NAME_COUNTER         = "counter";
    public static final String COL_NAME_LATEST_ID       = "latestId";
    public static final String[] COL_TYPES =
            {
            "BIGINT",
            "TEXT",
            "TEXT",
            "BLOB"
            };
    public static final String[] COL_INDEXES =
            {
            COL_NAME_PACKAGE
            };

    /**
     * Constructor, creates object and info for db
     */
    public NotiPackage(){
        super(AppBase.getAppContext(), "default.db", 3, DB.createCommands(), DB.upgradeCommands());
    }

    @Override
    public String[] getColNames(){
        return COL_NAMES;
    }

    @Override
    public String[] getColTypes(){
        return COL_TYPES;
    }

    @Override
    public String[] getColIndexes(){
        return COL_INDEXES;
    }

    @Override
    public long backupLimit(){
        return BACKUP_LIMIT;
    }

    @Override
    public String getTableName(){
        return TABLE_NAME;
    }

    @Override
    protected HashMap<String, Object> prepareDataForSave(HashMap props){
        return props;
    }

    @Override
    protected DBDataItem prepareItemFromCursor(DBDataItem dbDataItem){
        return dbDataItem;
    }

}
