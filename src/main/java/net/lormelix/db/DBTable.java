package net.lormelix.db;

/**
 * Counters of the running archive import (DbTransferTask): rows added, rows already present and
 * rows read, for the package pass and then the notification pass.
 */
public final class DBTable {
    public static int importAdded;
    public static int importExisting;
    public static int importAll;
}
