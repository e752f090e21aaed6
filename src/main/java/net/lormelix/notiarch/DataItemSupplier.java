/*
 * Wraps a database item and an action byte as a Supplier, so the work runs on whichever thread
 * calls get(). Action 0 passes the item to GalleryAdapter.decodeBitmap; every other value goes to
 * GridAdapter.loadThumbnail.
 */
package net.lormelix.notiarch;

import java.util.function.Supplier;

import net.lormelix.db.DBDataItem;

public final class DataItemSupplier implements Supplier {
    public final DBDataItem item;
    public final byte action;

    public DataItemSupplier(DBDataItem item, byte action) {
        this.action = action;
        this.item = item;
    }

    @Override
    public Object get() {
        switch (action) {
            case 0:
                return GalleryAdapter.decodeBitmap(item);
            default:
                return GridAdapter.loadThumbnail(item);
        }
    }
}
