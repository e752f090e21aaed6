package net.lormelix.notiarch;

import java.util.function.Supplier;

/**
 * Background worker for a single id: loads a package icon or removes cached customView/picture data from the database.
 */
public final class RemoveCustomViewTask implements Supplier {

    public final byte kind; //0 load package icon, 1 clear cached customView, other: clear cached pictures of a package
    public final int id;

    public RemoveCustomViewTask(byte kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final Object get() {
        switch(kind) {
            case 0: {
                return AdapterNotifications.getPackageIcon(id);
            }
            // Every kind other than 0 and 1 lands here. Putting default before case 1 does not
            // change which case matches.
            default: {
                // Here id is a package id. The list refresh and storage update follow only this
                // branch.
                NotificationStorage.notiDao.query("UPDATE noti SET picture=null WHERE id_package='" + id + "' AND picture IS NOT NULL", null);
                NotificationStorage.enqueueListMainRefresh();
                NotificationStorage.notifyStorageUpdated(id, "removeNotificationsImgsByPackageId", 0L);
                return null;
            }
            case 1: {
                // Here id is a notification _id. No refresh is posted after clearing customView.
                NotificationStorage.notiDao.query("UPDATE noti SET customView=null WHERE _id='" + id + "' AND customView IS NOT NULL", null);
                return null;
            }
        }
    }
}
