/*
 * Deletes one stored notification row in the background, then enqueues a main list refresh and a
 * change broadcast for the package id supplied by the caller.
 */
package net.lormelix.notiarch;

import storage.DataSource;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.db.DBDataItem;

/**
 * Background async task to delete a notification.
 */
public final class DeleteNotificationTask extends TaskRunner.BackgroundTask<Void> {
    private final DBDataItem item;
    /**
     * Kept beside the item because onPost needs it only for the broadcast; the menu listener reads
     * it from the item's id_package column.
     */
    private final int packageId;

    public DeleteNotificationTask(DBDataItem item, int packageId) {
        this.item = item;
        this.packageId = packageId;
    }

    @Override
    public Void call(){
        DataSource dataSource = new DataSource(0);
        dataSource.delete(item);

        return null;
    }

    @Override
    public void onPost(Void result) {
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.sendBroadcastChanged(packageId);
    }
}
