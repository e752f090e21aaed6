/*
 * Deletes every stored notification of one package as a background result provider, then reports
 * the removal with the caller's source code and queues a main list refresh; returns null.
 */
package net.lormelix.notiarch;

import net.lormelix.util.async.ResultProvider;

public final class DeleteNotificationsTask implements ResultProvider {
    public final int packageId;
    public final int source;

    public DeleteNotificationsTask(int packageId, int source) {
        this.packageId = packageId;
        this.source = source;
    }

    @Override
    public Object get() {
        NotificationStorage.notiDao.execSql("DELETE FROM noti WHERE id_package='" + packageId + "'", null);
        NotificationStorage.notifyStorageUpdated(packageId, "removeNotificationsByPackageId", source);
        NotificationStorage.enqueueListMainRefresh();
        return null;
    }
}
