/*
 * Builds one of two results in get, chosen by which constructor ran: loadType 0 yields three icon
 * bitmaps for one notification item, and loadType 1 yields one page of grid items. In the icon
 * case, page is passed to getPackageIcon.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.SystemUtils;

public final class DataLoader implements Supplier<Object> {
    public final byte loadType;
    public final int page;
    public final Object source;

    public DataLoader(int page, DBDataItem source) {
        this.loadType = 0;
        this.page = page;
        this.source = source;
    }

    public final Object get() {
        byte loadType = this.loadType;
        int page = this.page;
        Object obj = this.source;

        switch (loadType) {
            case 0: {
                // The array order is package icon, large icon, then small icon, and each is
                // decoded through its own cache.
                return new Bitmap[]{AdapterNotifications.getPackageIcon(page),
                        AdapterNotifications.decodeAndCache((DBDataItem) obj, "iconLarge",
                                AdapterNotifications.largeIconCache,
                                SystemUtils.getNotificationIconWidth(), true),
                        AdapterNotifications.decodeAndCache((DBDataItem) obj, "iconSmall",
                                AdapterNotifications.smallIconCache,
                                AdapterNotifications.iconSizePx, false)};
            }

            default: {
                AdapterHelper helper = ((GridAdapter) obj).helper;
                if (helper != null) {
                    // Page numbers start at 1, so page 1 gives offset 0 and page 3 gives offset
                    // 120. With no helper, an empty list is returned instead.
                    return helper.loadItemsPage(60, (page - 1) * 60);
                } else {
                    return new ArrayList<DBDataItem>();
                }
            }
        }
    }

    public DataLoader(GridAdapter source, int page) {
        this.loadType = 1;
        this.source = source;
        this.page = page;
    }
}
