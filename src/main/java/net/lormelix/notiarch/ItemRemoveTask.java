/*
 * Deletes one stored item when get() runs, then queues a main-list refresh and reports a "remove"
 * update with the item's list position and id; it always returns null.
 */
package net.lormelix.notiarch;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.async.ResultProvider;

public final class ItemRemoveTask implements ResultProvider {
    public final DBDataItem item;
    public final int position;
    public final long itemId;

    public ItemRemoveTask(DBDataItem item, int position, long itemId) {
        this.item = item;
        this.position = position;
        this.itemId = itemId;
    }

    @Override
    public final Object get() {
        // The refresh and the update are issued only after the delete returns without throwing.
        NotificationStorage.notiDao.delete(item);
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.notifyStorageUpdated(position, "remove", itemId);
        return null;
    }
}
