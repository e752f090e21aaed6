package net.lormelix.notiarch;

import net.lormelix.db.DBDataItem;

/**
 * Adapter contract used by the scroll listeners.
 */
public interface NotiAdapter {
    /**
     * Add an item to the adapter
     * @param item  The item to add
     */
    void addItem(DBDataItem item);

    /**
     * Get a row item for the specific position
     * @param position  The position
     * @return  The row item
     */
    DBDataItem getItem(int position);

    /**
     * Get the adapter item count
     * @return  The item count
     */
    int getItemCount();

    /**
     * Remove an item from a specific position
     * @param position The position
     */
    void removeItem(int position);

    /**
     * Submit items to the adapter
     * @param runnable  The runnable, may be null
     * @param refresh   First flag
     * @param asAppendList  Second flag
     */
    void submit(Runnable runnable, boolean refresh, boolean asAppendList);
}
