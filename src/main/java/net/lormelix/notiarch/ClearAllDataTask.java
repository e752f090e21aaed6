/*
 * Empties both data sources in one background call, packages first and then notifications, and
 * enqueues a main list refresh from inside call itself rather than from an onPost step.
 */
package net.lormelix.notiarch;

import storage.DataSource;
import net.lormelix.util.async.TaskRunner;

/**
 * Background async task to delete all packages, notifications and pictures.
 */
public final class ClearAllDataTask extends TaskRunner.BackgroundTask<Void> {

    @Override
    public Void call(){
        DataSource packageDataSource = new DataSource(1);
        packageDataSource.truncate();

        DataSource notificationDataSource = new DataSource(0);
        notificationDataSource.truncate();

        NotificationStorage.enqueueListMainRefresh();

        return null;
    }
}
