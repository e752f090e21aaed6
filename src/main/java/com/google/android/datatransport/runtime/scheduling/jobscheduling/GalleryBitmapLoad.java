package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.graphics.Bitmap;

import java.util.concurrent.CompletableFuture;

import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.util.async.ResultProvider;

/**
 * Gallery bitmap load for one item id, run off the UI thread: decodes the item's picture (from the
 * cached item, else read from the database by id) and completes the future with it, or with null.
 */
public final class GalleryBitmapLoad implements ResultProvider {
    public final GalleryAdapter adapter;
    public final int itemId;
    public final CompletableFuture future;

    public GalleryBitmapLoad(GalleryAdapter adapter, int itemId, CompletableFuture future) {
        this.adapter = adapter;
        this.itemId = itemId;
        this.future = future;
    }

    @Override
    public final Object get() {
        Bitmap bitmap = null;
        try {
            if (!adapter.destroyed) {
                DBDataItem item = (DBDataItem) GalleryAdapter.itemCache.get(itemId);
                bitmap = GalleryAdapter.decodeBitmap(item != null ? item : new DBDataItem(itemId));
            }
        } finally {
            adapter.finishFuture(itemId, future, bitmap);
        }
        return bitmap;
    }
}
