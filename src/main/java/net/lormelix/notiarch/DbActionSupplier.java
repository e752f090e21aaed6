/*
 * Carries out one of three actions, chosen by actionType, when get() is called, with actionId as
 * its only argument. Type 0 returns the package icon from AdapterNotifications. Type 1 clears one
 * notification's customView. Any other type clears every picture of a package, queues a main list
 * refresh and sends a storage update.
 */
package net.lormelix.notiarch;

import net.lormelix.util.async.ResultProvider;

public final class DbActionSupplier implements ResultProvider {

    public final byte actionType;
    public final int actionId;

    public DbActionSupplier(byte actionType, int actionId) {
        this.actionType = actionType;
        this.actionId = actionId;
    }

    @Override
    public final Object get() {
        switch (actionType) {
            // Only 0 and 1 have their own cases, so any other value, such as 2 or -1, takes the
            // default branch.
            case 0:
                return AdapterNotifications.getPackageIcon(actionId);
            case 1:
                NotificationStorage.notiDao.execSql(
                        "UPDATE noti SET customView=null WHERE _id='" + actionId + "' AND customView IS NOT NULL", null);
                return null;
            default:
                NotificationStorage.notiDao.execSql(
                        "UPDATE noti SET picture=null WHERE id_package='" + actionId + "' AND picture IS NOT NULL", null);
                NotificationStorage.enqueueListMainRefresh();
                NotificationStorage.notifyStorageUpdated(actionId, "removeNotificationsImgsByPackageId", 0L);
                return null;
        }
    }
}
