/*
 * Optionally clears the adapter's items first. It then passes handleDbResult a new empty list
 * together with the notify flag and the callback, so the adapter goes through its usual result
 * path with no rows.
 */
package net.lormelix.notiarch;

import java.util.ArrayList;

import net.lormelix.db.DBDataItem;

public final class RefreshRunnable implements Runnable {
    public final AdapterNotifications owner;
    public final boolean clearFirst;
    public final boolean notifyAfter;
    public final Runnable callback;

    public RefreshRunnable(AdapterNotifications owner, boolean clearFirst, boolean notifyAfter, Runnable callback) {
        this.owner = owner;
        this.clearFirst = clearFirst;
        this.notifyAfter = notifyAfter;
        this.callback = callback;
    }

    public final void run() {
        AdapterNotifications owner = this.owner;
        if (this.clearFirst) {
            owner.clearItems();
        }

        ArrayList<DBDataItem> emptyList = new ArrayList<DBDataItem>();
        owner.handleDbResult(emptyList, this.notifyAfter, this.callback);
    }
}
