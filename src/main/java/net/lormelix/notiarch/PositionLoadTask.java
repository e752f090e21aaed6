/*
 * Loads the notification rows and bitmaps for one gallery position in the background and hands
 * each result to adapter.completeTask together with its future. A first pass collects the ids
 * missing from GalleryAdapter.itemCache and fetches them all with a single IN query. A second pass
 * resolves each id from that result or from the cache, loads its bitmap, and writes the row back
 * to the cache. The finally block passes every future that is still not done to completeTask with
 * a null bitmap, including after an early return or an exception, so no caller is left waiting.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;
import net.lormelix.util.async.AsyncSupplier;

/**
 * Async task that loads the missing items and images of one position.
 */
public final class PositionLoadTask implements AsyncSupplier {
    public final GalleryAdapter adapter;
    public final int count;
    /**
     * ids and futures are parallel arrays indexed together by c, and each needs at least count
     * entries.
     */
    public final int[] ids;
    public final CompletableFuture[] futures;
    public final int position;

    public PositionLoadTask(GalleryAdapter adapter, int count, int[] ids, CompletableFuture[] futures, int position) {
        this.adapter = adapter;
        this.count = count;
        this.ids = ids;
        this.futures = futures;
        this.position = position;
    }

    @Override
    public final Object get() {
        GalleryAdapter adapter = this.adapter;
        int count = this.count;
        int[] ids = this.ids;
        CompletableFuture[] futures = this.futures;
        int position = this.position;
        try {
            // Returning here still runs the finally block, which passes every future to
            // completeTask with a null bitmap.
            if (adapter.stopped) return null;

            // Look for missing ids (ones not put in the cache or removed thereafter)
            StringBuilder dbIds = null;
            // For example, with ids [5, 7, 9] and only 7 cached, dbIds becomes "5,9". When every
            // id is cached, dbIds stays null and no query runs.
            for (int c = 0; c < count; c++) {
                int id = ids[c];
                // Try to get it from cache
                if (GalleryAdapter.itemCache.get(id) == null) {
                    // Not in cache, add it to the queue
                    if (dbIds == null) {
                        dbIds = new StringBuilder(32);
                    } else {
                        dbIds.append(',');
                    }
                    dbIds.append(id);
                }
            }

            // Load notifications which had a cache miss
            List<DBDataItem> notis;
            if (dbIds != null) {
                // The list holds only int values joined by commas, so one round trip fetches all
                // misses.
                String query = "SELECT * FROM noti WHERE _id IN (" + dbIds + ")";
                notis = GalleryAdapter.db.query(query, null);
            } else {
                notis = null;
            }

            for (int c = 0; c < count; c++) {
                int id = ids[c];
                CompletableFuture future = futures[c];

                if (adapter.stopped) {
                    // The adapter is stopped, complete remaining tasks without a bitmap
                    adapter.completeTask(id, future, null);
                    continue;
                }

                // Try to find in the singly retrieved list
                DBDataItem noti = null;
                if (notis != null) {
                    // This is a linear scan per id, so the cost grows with count times the number
                    // of rows returned.
                    for (DBDataItem n : notis) {
                        if (n.getId() == id) {
                            noti = n;
                            break;
                        }
                    }
                }
                // This covers ids that were cached during the first pass, or that were missing but
                // not returned by the query. Such an id ends with a null bitmap.
                if (noti == null) {
                    // Try to get from cache (again)
                    noti = (DBDataItem) GalleryAdapter.itemCache.get(id);
                }

                Bitmap b = null;
                if (noti != null) {
                    b = GalleryAdapter.loadBitmap(noti);
                }

                // Putting the row back in the cache stores the freshly loaded row for later
                // lookups.
                if (noti != null) {
                    // Update stored notification
                    GalleryAdapter.itemCache.put(id, noti);
                }

                // Early decoding is skipped for bitmaps that were recycled meanwhile, and also
                // once the user has moved to another position.
                if (b != null && !b.isRecycled() && !adapter.stopped && position == adapter.currentPosition) {
                    // Make sure the bitmap is decoded (early)
                    // if the item is currently displayed.
                    b.prepareToDraw();
                }

                adapter.completeTask(id, future, b);
            }
        } catch (Throwable t) {
            Log.e("AdpGallery", "loadItemsForPosition, pos: " + position, t);
        } finally {
            // Complete any futures still pending
            for (int c = 0; c < count; c++) {
                // futures[c] must be non-null here. Futures already handed over in the loop are
                // skipped because they report done.
                if (!futures[c].isDone()) adapter.completeTask(ids[c], futures[c], null);
            }
        }
        return null;
    }
}
