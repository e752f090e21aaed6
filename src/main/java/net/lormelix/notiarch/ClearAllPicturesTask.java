/*
 * Nulls the picture column on every row of the noti table in the background while keeping the
 * rows, then enqueues a main list refresh once the update has run.
 */
package net.lormelix.notiarch;

import storage.DataSource;
import net.lormelix.util.async.TaskRunner;

/**
 * Background async task to delete all pictures.
 */
public final class ClearAllPicturesTask extends TaskRunner.BackgroundTask<Void> {

    @Override
    public Void call(){
        DataSource dataSource = new DataSource(0);
        dataSource.query("UPDATE noti SET picture=null");

        return null;
    }

    @Override
    public void onPost(Void result) {
        NotificationStorage.enqueueListMainRefresh();
    }
}
