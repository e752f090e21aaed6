/*
 * Describes the notification table for the generic DBDataSource layer: its name, parallel column
 * name and type arrays, indexed columns and a zero backup limit. The superclass receives these
 * through the overridden getters. Both the save and load hooks hand data through unchanged, so
 * rows are stored and read exactly as the caller's maps and items hold them.
 */
package net.lormelix.notiarch.db;

import java.util.HashMap;

import net.lormelix.util.AppBase;
import net.lormelix.util.db.DBDataItem;
import net.lormelix.util.db.DBDataSource;

public class Noti extends DBDataSource {
    private static final long BACKUP_LIMIT = 0L;   //db size limit to start backup, 0:no backup, long:use custom value
    public static final String TABLE_NAME = "noti";    //table name
    /**
     * Entries pair with COL_TYPES by position, and the COL_NAME_* constants below read fixed
     * indexes, so adding or reordering a column means changing all three together; for example
     * index 2 is time, typed BIGINT.
     */
    public static final String[] COL_NAMES =
            {
            "originId",
            "id_package",
            "time",
            "title",
            "ticker",
            "text",
            "textBig",
            "iconLarge",
            "picture",
            "color",
            "iconSmall"
            };
    public static final String COL_NAME_ORIGIN_ID       = COL_NAMES[0];
    public static final String COL_NAME_ID_PACKAGE      = COL_NAMES[1];
    public static final String COL_NAME_TIME            = COL_NAMES[2];
    public static final String COL_NAME_TITLE           = COL_NAMES[3];
    public static final String COL_NAME_TICKER          = COL_NAMES[4];
    public static final String COL_NAME_TEXT            = COL_NAMES[5];
    public static final String COL_NAME_TEXT_BIG        = COL_NAMES[6];
    public static final String COL_NAME_ICON_LARGE      = COL_NAMES[7];
    public static final String COL_NAME_PICTURE         = COL_NAMES[8];
    public static final String COL_NAME_COLOR           = COL_NAMES[9];
    public static final String COL_NAME_ICON_SMALL      = COL_NAMES[10];
    public static final String[] COL_TYPES =
            {
            "INTEGER",
            "INTEGER",
            "BIGINT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "BLOB",
            "BLOB",
            "INTEGER",
            "BLOB"
            };
    public static final String[] COL_INDEXES =
            {
            COL_NAME_ORIGIN_ID,
            COL_NAME_ID_PACKAGE
            };

    /**
     * Constructor, creates object and info for db
     */
    public Noti(){
        // Opens default.db at schema version 3 with DB's create and upgrade commands, the same
        // arguments NotiPackage passes, so both tables live in one database file.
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
