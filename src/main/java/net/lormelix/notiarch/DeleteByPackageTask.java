/*
 * Deletes every stored notification row for one package id. Only after that does it post a storage
 * update carrying the id and key and queue a main list refresh, so both follow the delete.
 */
package net.lormelix.notiarch;

import java.util.function.Supplier;

import net.lormelix.db.DbDataSource;

public final class DeleteByPackageTask implements Supplier<Object> {
    public final int packageId;
    public final int key;

    public DeleteByPackageTask(int packageId, int key) {
        this.packageId = packageId;
        this.key = key;
    }

    @Override
    public final Object get() {
        int packageId = this.packageId;

        DbDataSource db = NotificationStorage.notiDao;
        db.query("DELETE FROM noti WHERE id_package='" + packageId + "'", null);
        NotificationStorage.postStorageUpdate(packageId, "removeNotificationsByPackageId", this.key);
        NotificationStorage.enqueueListMainRefresh();

        return null;
    }
}
