/*
 * SQLiteConnection that rejects every statement: prepare always throws IllegalStateException and
 * close does nothing. It records elapsedRealtime when it is created.
 */
package net.lormelix.db;

import android.os.SystemClock;

public final class FailedDbConnection implements androidx.sqlite.SQLiteConnection {
    public final long creationTime = SystemClock.elapsedRealtime();

    public final androidx.sqlite.SQLiteStatement prepare(String str) {
        throw new IllegalStateException("DBConnectionFailed");
    }

    public final void close() {
    }
}
