/*
 * Describes the notification table as three parallel static arrays (column names, SQL types and
 * key columns) and builds a select list that loads iconSmall in full but returns only 0/1 presence
 * flags for the other blob columns.
 */
package net.lormelix.notiarch.db;

import java.util.ArrayList;
import java.util.Arrays;

import net.lormelix.db.DbDataSource;

/**
 * Contains all columns of database table
 */
public class NotiTable extends DbDataSource{
    /**
     * Index i here pairs with index i in columnTypes, and both hold 14 entries, so a new column
     * must be added to both at the same position.
     */
    public static final String[] columns = new String[]{
            "originId", "id_package", "time", "title", "ticker", "text",
            "textBig", "textSub", "sender", "iconLarge", "picture", "color", "iconSmall", "customView"};

    public static final String[] columnTypes = new String[]{
            "INTEGER", "INTEGER", "BIGINT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "BLOB", "BLOB", "INTEGER", "BLOB", "BLOB"};

    public static final String[] keyColumns = new String[]{
            "originId", "id_package", "time"
    };

    /**
     * Get column names as array list, transformed for select
     */
    public static ArrayList getSelectColumns(){
        String[] blobColumns = ((NotiTable)NotiTable.getInstance(NotiTable.class)).getNonBlobColumns();
        ArrayList arrayList = new ArrayList<>(Arrays.asList(blobColumns)); //copy, the list from Arrays.asList has a fixed size
        arrayList.add("iconSmall");
        // Each CASE gives 1 when the blob is set and 0 when it is NULL; for example, a row with a
        // picture yields is_picture = 1 without its bytes being read.
        arrayList.add("CASE WHEN iconSmall IS NULL THEN 0 ELSE 1 END AS is_iconSmall");
        arrayList.add("CASE WHEN iconLarge IS NULL THEN 0 ELSE 1 END AS is_iconLarge");
        arrayList.add("CASE WHEN picture IS NULL THEN 0 ELSE 1 END AS is_picture");
        arrayList.add("CASE WHEN customView IS NULL THEN 0 ELSE 1 END AS is_customView");

        return arrayList;
    }
}
