/*
 * Wraps one decode of an item's image as a background result provider; get passes the stored item,
 * cache key, cache and mode to AdapterNotifications.decodeAndCache, with true as its last
 * argument.
 */
package net.lormelix.notiarch;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.async.ResultProvider;
import net.lormelix.util.cache.BitmapCache;

public final class LoadItemTask implements ResultProvider {
    public final DBDataItem item;
    public final String key;
    public final int mode;
    public final BitmapCache cache;

    public LoadItemTask(DBDataItem item, String key, BitmapCache cache, int mode) {
        this.item = item;
        this.key = key;
        this.cache = cache;
        this.mode = mode;
    }

    @Override
    public Object get() {
        return AdapterNotifications.decodeAndCache(item, key, cache, mode, true);
    }
}
