/*
 * Produces a background result in one of two modes chosen by the constructor. Mode 0 loads three
 * bitmaps for one item. Mode 1 fetches a page of list items from the refresher's scroll listener.
 * get returns a plain Object, so callers must cast it according to the mode they built.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.ArrayList;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.ResultProvider;

/**
 * Supplies the bitmaps needed to bind an item, or a page of list items.
 */
public final class DataSupplier implements ResultProvider {
    public final Object source;
    /**
     * 0 means item bitmaps; any other value falls to the default branch and reads a list page.
     */
    public final byte type;
    public final int page;

    public DataSupplier(int page, DBDataItem item) {
        this.type = 0;
        this.page = page;
        this.source = item;
    }

    public DataSupplier(ListRefresher listRefresher, int page) {
        this.type = 1;
        this.source = listRefresher;
        this.page = page;
    }

    @Override
    public final Object get() {
        switch (type) {
            case 0: {
                //picture, large icon and small icon
                DBDataItem item = (DBDataItem) source;
                int page = this.page;
                Bitmap[] bitmaps = new Bitmap[3];
                // The picture is loaded by page number rather than from the item, while both icons
                // are read from the item's keys through their own caches.
                bitmaps[0] = AdpNotifications.loadPicture(page);

                bitmaps[1] = AdpNotifications.loadIcon(item, "iconLarge", AdpNotifications.largeIconCache, SystemUtils.getNotificationIconLargeWidth(), true);
                bitmaps[2] = AdpNotifications.loadIcon(item, "iconSmall", AdpNotifications.smallIconCache, AdpNotifications.smallIconSize, false);
                return bitmaps;
            }
            default: {
                EndlessScrollListener endlessScrollListener = ((ListRefresher) source).scrollListener;
                if (endlessScrollListener != null)
                    return endlessScrollListener.getItems(60, (page - 1) * 60);

                // Without a scroll listener an empty list is returned rather than null, so
                // consumers can iterate without checks.
                return new ArrayList<>();
            }
        }
    }
}
