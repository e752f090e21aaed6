/*
 * Deletes one item from the notification store, queues a main list refresh, and then posts a
 * "remove" update with the item's position and timestamp. Unlike the package delete, the refresh
 * is queued before the update is posted.
 */
package net.lormelix.notiarch;

import java.util.function.Supplier;

import net.lormelix.db.DBDataItem;

public final class RemoveItemTask implements Supplier<Object> {
    public final DBDataItem item;
    public final int position;
    public final long timestamp;

    public RemoveItemTask(DBDataItem item, int position, long timestamp) {
        this.item = item;
        this.position = position;
        this.timestamp = timestamp;
    }

    public final Object get() {
        NotificationStorage.notiDao.delete(this.item);
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.postStorageUpdate(this.position, "remove", this.timestamp);
        return null;
    }
}
