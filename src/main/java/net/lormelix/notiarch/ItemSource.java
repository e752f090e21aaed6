package net.lormelix.notiarch;

import androidx.annotation.Nullable;

import net.lormelix.db.DBDataItem;

/**
 * Interface for accessing items from a list
 */
public interface ItemSource {
    DBDataItem getItem(int position);

    int getItemCount();

    /**
     * Called with append true when scrolling nears the end. onLoaded may be null.
     */
    void requestLoad(@Nullable Runnable onLoaded, boolean append, boolean showToast);

    void removeItem(DBDataItem item);
}
