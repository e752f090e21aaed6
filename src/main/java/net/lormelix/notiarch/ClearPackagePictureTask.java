/*
 * Clears stored pictures for one package in the background, then enqueues a main list refresh and
 * broadcasts a change for that package.
 */
package net.lormelix.notiarch;

import storage.DataSource;
import net.lormelix.util.async.TaskRunner;

/**
 * Background async task to delete all pictures for a specific id_package.
 */
public final class ClearPackagePictureTask extends TaskRunner.BackgroundTask<Void> {
    private final int packageId;

    public ClearPackagePictureTask(int packageId) {
        this.packageId = packageId;
    }

    @Override
    public Void call(){
        DataSource dataSource = new DataSource(0);
        // The int is inlined as a quoted literal, e.g. packageId 12 gives WHERE id_package='12';
        // the notification rows remain and only their picture becomes null.
        dataSource.query("UPDATE noti SET picture=null WHERE id_package='" + packageId + "'");

        return null;
    }

    @Override
    public void onPost(Void result) {
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.sendBroadcastChanged(packageId);
    }
}
