/*
 * Gives SQLiteDatabase a cursor factory that writes the text of each query to the debug log and
 * then builds an ordinary SQLiteCursor, so results read the same as without logging.
 */
package net.lormelix.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import net.lormelix.util.Log;

/*
    Cursor factory that logs every query
 */
public final class DBCursorFactory implements SQLiteDatabase.CursorFactory {

    @Override
    public final Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        // Logging comes before the cursor is built.
        Log.d("DBHelperSQLiteCursorFactory", query.toString());
        return new SQLiteCursor(masterQuery, editTable, query);
    }
}
