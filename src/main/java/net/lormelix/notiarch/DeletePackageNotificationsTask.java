/*
 * Removes every notification row belonging to one package in the background, then enqueues a main
 * list refresh and broadcasts a change for that package id.
 */
package net.lormelix.notiarch;

import storage.DataSource;
import net.lormelix.util.async.TaskRunner;

/**
 * Background async task to delete all notifications for a specific id_package.
 */
public final class DeletePackageNotificationsTask extends TaskRunner.BackgroundTask<Void> {
    private final int packageId;

    public DeletePackageNotificationsTask(int packageId) {
        this.packageId = packageId;
    }

    @Override
    public Void call(){
        DataSource dataSource = new DataSource(0);
        // For example, packageId 7 runs DELETE FROM noti WHERE id_package='7'; only the noti table
        // is affected by this statement.
        dataSource.query("DELETE FROM noti WHERE id_package='" + packageId + "'");

        return null;
    }

    @Override
    public void onPost(Void result) {
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.sendBroadcastChanged(packageId);
    }
}
