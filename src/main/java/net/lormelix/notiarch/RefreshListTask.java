/*
 * Re-reads the main list through NotificationStorage in the background and, after the read has
 * finished, broadcasts a change with package id 0.
 */
package net.lormelix.notiarch;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

/**
 * Background async task to refresh AMain notification list.
 */
public final class RefreshListTask extends TaskRunner.BackgroundTask<Void> {

    @Override
    public Void call(){
        Log.v("NotificationStorage", "runnableListMainRefresh, call");
        NotificationStorage.readRealListMain();
        return null;
    }

    @Override
    public void onPost(Void result) {
        Log.v("NotificationStorage", "runnableListMainRefresh, onPost");
        NotificationStorage.sendBroadcastChanged(0);
    }
}
