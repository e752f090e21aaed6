/*
 * Clears the stored picture of one notification row, queues a main list refresh and reports the
 * change with the caller's source; the IS NOT NULL condition leaves rows without a picture
 * untouched.
 */
package net.lormelix.notiarch;

import net.lormelix.util.async.ResultProvider;

public final class RemoveNotificationImageTask implements ResultProvider {
    public final long notificationId;
    public final int source;

    public RemoveNotificationImageTask(int source, long notificationId) {
        this.notificationId = notificationId;
        this.source = source;
    }

    @Override
    public Object get() {
        NotificationStorage.notiDao.execSql("UPDATE noti SET picture=null WHERE _id='" + notificationId + "' AND picture IS NOT NULL", null);
        NotificationStorage.enqueueListMainRefresh();
        NotificationStorage.notifyStorageUpdated(source, "removeNotificationImg", notificationId);
        return null;
    }
}
