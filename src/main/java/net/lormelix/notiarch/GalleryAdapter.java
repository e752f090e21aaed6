/*
 * Backs a full-screen image pager. Each adapter position maps through the positions array to a row
 * id. Decoded pictures for those ids live in a static bitmap cache, and row objects live in a
 * static LRU item cache. When no bitmap is cached, binding either joins or registers a
 * CompletableFuture in inFlight, keyed by id and guarded by locking inFlight, so parallel requests
 * for one id share a single load. A result is applied only if the view's tag still holds that id.
 * prefetchAround queues loads for the current id and its neighbours, and destroy completes every
 * pending future with null and drops the listeners.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.ImageUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.cache.BitmapCache;

import unnamed.ClickDispatcher;

public final class GalleryAdapter extends RecyclerView.Adapter {

    public final static BitmapCache fullPictureCache;
    public final static LruCache itemCache;
    public final static NotiTable database;

    static {
        // The budget is one eighth of the maximum heap in KB, with a floor of 16384. A 262144 KB
        // heap gives 32768, while a 65536 KB heap gives 8192, which is raised to 16384.
        int maxSize = SystemUtils.getMaxHeapKb() / 8;
        fullPictureCache = new BitmapCache(Math.max(16384, maxSize), "fullPictures");
        // androidx LruCache counts each entry as size 1 by default, so this holds up to 300 items.
        itemCache = new LruCache(300);
        database = (NotiTable) DbDataSource.getInstance(NotiTable.class);
    }

    /**
     * SparseArray is not thread-safe, so every read and write below locks on this array.
     */
    public final SparseArray inFlight; // itemId -> Future<Bitmap>
    public volatile boolean destroyed;
    /**
     * -1 means no page is selected. The value is only compared against the bound position for
     * logging.
     */
    public volatile int selectedPosition;
    public GalleryRef loadListener;
    public GalleryRef clickListener;
    /**
     * Maps an adapter position to a row id. Its length is the item count.
     */
    public int[] positions;
    public AGallery gallery;

    public GalleryAdapter() {
        positions = new int[0];
        inFlight = new SparseArray();
        destroyed = false;
        selectedPosition = -1;
    }

    public static void clearCache() {
        Log.v("AdpGallery", "clearCache");
        // Passing -1 to trimToSize evicts every entry from the androidx LruCache; the bitmap cache
        // gets the same argument.
        itemCache.trimToSize(-1);
        fullPictureCache.trimToSize(-1);
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it takes the item's "picture" bytes,
     * falls back to the noti table, decodes with downsampling, and caches the result.
     */
    public static Bitmap decodeBitmap(final DBDataItem dataItem) {
        int id = dataItem.getDataId();
        Bitmap bitmap = (Bitmap) fullPictureCache.get(id);
        if (bitmap != null)
            return bitmap;

        Log.v("AdpGallery", "decodeItemPicAndCache: " + id);

        try {
            byte[] data = null;

            data = dataItem.getBytes("picture");
            // If the bytes held in memory are missing or invalid, the blob is read from the
            // database by row id, and only the first row is used.
            if (!ImageUtils.hasValidImageData(data)) {
                ArrayList rows = database.queryColumnAsBlobs("SELECT picture FROM noti WHERE _id=" + id);
                if (!rows.isEmpty())
                    data = (byte[]) rows.get(0);
            }

            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                options.inSampleSize = ImageUtils.calculateSampleSize(options.outWidth, options.outHeight, SystemUtils.getScreenDimension(2), SystemUtils.getScreenDimension(3));
                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null) {
                    fullPictureCache.put(id, bitmap);
                    // Once the bitmap is cached, the item's raw picture bytes are set to null to
                    // free them. Later calls hit the cache or query the database again.
                    dataItem.putObject(null, "picture");
                    return bitmap;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including OutOfMemoryError, is logged, and the method then returns
            // null.
            Log.e("AdpGallery", "decodeItemPicAndCache, itemId: " + id, t);
        }

        return null;
    }

    public void destroy() {
        Log.v("AdpGallery", "destroy");

        // The volatile flag stops prefetchAround and onBindViewHolder from starting new loads
        // after teardown.
        destroyed = true;
        gallery = null;
        loadListener = null;
        clickListener = null;
        synchronized (inFlight) {
            int n = inFlight.size();
            for (int i = 0; i < n; i++) {
                CompletableFuture<?> f = (CompletableFuture<?>) inFlight.valueAt(i);
                if (f != null && !f.isDone())
                    f.complete(null); // unblock
            }
            inFlight.clear();
        }
    }

    @Override
    public int getItemCount() {
        return positions.length;
    }

    public void applyBitmapIfCurrent(int position, int itemId, FullScreenViewHolder holder, Bitmap bitmap) {
        if (bitmap != null) {
            Object tag = holder.imageView.getTag();
            // The tag check skips holders that were recycled and rebound to another id while the
            // load ran.
            if (tag instanceof Integer && ((Integer) tag).intValue() == itemId) {
                holder.imageView.setImageBitmap(bitmap);
                if (gallery != null && position == selectedPosition)
                    Log.v("AGallery", "onSetBitmap: " + position);
            }
        }
    }

    public void finishFuture(int itemId, CompletableFuture future, Bitmap result) {
        synchronized (inFlight) {
            // The entry is removed only if it is still this future, so a newer load registered for
            // the same id stays. The future is completed outside the lock.
            if (inFlight.get(itemId) == future)
                inFlight.remove(itemId); // unregister
        }
        future.complete(result);
    }

    @Nullable
    public DBDataItem getItem(int position) {
        // Returns null for an out-of-range position and also when the row is not in the item
        // cache.
        if (position < 0 || position >= positions.length)
            return null;
        return (DBDataItem) itemCache.get(positions[position]);
    }

    /**
     * The callback always runs: immediately when the adapter is destroyed, the position is out of
     * range, or nothing needs loading; otherwise on AppBase.executor after the load pipeline
     * completes.
     */
    public void prefetchAround(int position, Runnable unutils) {
        Log.v("AdpGallery", "loadItemsForPosition: " + position);
        if (destroyed || position < 0 || position >= positions.length) {
            if (unutils != null) unutils.run();
            return;
        }

        // priority: current, prev, next
        int[] wanted = new int[3];
        // At most three ids are collected. For positions {7,8,9} at position 0, the result is
        // {7,8}, because there is no previous page.
        int count = 0;
        wanted[count++] = positions[position];
        if (position > 0)
            wanted[count++] = positions[position - 1];
        if (position < positions.length - 1)
            wanted[count++] = positions[position + 1];

        int[] toLoadIds = new int[3];
        CompletableFuture<Object>[] toLoadFutures = new CompletableFuture[3];
        int toLoadCount = 0;

        synchronized (inFlight) {
            for (int i = 0; i < count; i++) {
                int id = wanted[i];
                boolean bitmapCached = fullPictureCache.get(id) != null;
                // An id is skipped only when both its bitmap and its row object are cached.
                boolean itemCached = bitmapCached && itemCache.get(id) != null;
                if (bitmapCached && itemCached)
                    continue;

                CompletableFuture<?> existing = (CompletableFuture<?>) inFlight.get(id);
                if (existing != null && !existing.isDone())
                    continue;

                // The future is registered under the lock before any work starts, so a concurrent
                // bind joins it instead of starting a second load.
                CompletableFuture<Object> fut = new CompletableFuture();
                inFlight.put(id, fut);
                toLoadIds[toLoadCount] = id;
                toLoadFutures[toLoadCount] = fut;
                toLoadCount++;
            }
        }

        if (toLoadCount == 0) {
            Log.v("AdpGallery", "loadItemsForPosition: no need");
            if (unutils != null) unutils.run();
            return;
        }

        final int loadCount = toLoadCount;
        final int[] fIds = toLoadIds;
        final CompletableFuture<Object>[] fFutures = toLoadFutures;
        // The first loadCount entries of the size-3 arrays, together with their futures, go to
        // PositionItemsLoader through TaskRunner.ensureAsyncResult.
        CompletableFuture pipeline = TaskRunner.ensureAsyncResult("AdpGallery, loadItemsForPosition", new PositionItemsLoader(this, loadCount, fIds, fFutures, position));

        if (unutils != null)
            pipeline.whenCompleteAsync(new CompletionConsumer(this, unutils), AppBase.executor);
    }

    public void setSelectedPosition(int pos) {
        Log.v("AdpGallery", "setCurrentSelectedPosition: " + pos);
        selectedPosition = pos;
    }

    public void setLoadListener(GalleryRef listener) {
        loadListener = listener;
    }

    public void setClickListener(GalleryRef listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new FullScreenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        Log.v("AdpGallery", "onBindViewHolder: " + position);

        final FullScreenViewHolder h = (FullScreenViewHolder) holder;
        final int itemId = positions[position];
        // The tag is set first so that async results can tell whether this holder still shows
        // itemId.
        h.imageView.setTag(itemId);
        h.loaded = false;

        // A reused view may still be zoomed from its last page, so the zoom is reset to 1.
        if (h.imageView.currentZoom != 1f) {
            h.imageView.currentZoom = 1f;
            h.imageView.updateMatrix();
        }
        h.imageView.setOnTouchImageViewListener(new androidx.transition.CallbackDispatcher(this, h, (byte) 11));
        h.imageView.setOnClickListener(new ClickDispatcher(this, (byte) 14));

        Bitmap cached = (Bitmap) fullPictureCache.get(itemId);
        if (cached != null) {
            h.imageView.setImageBitmap(cached);
            if (gallery != null && position == selectedPosition)
                Log.v("AGallery", "onSetBitmap: " + position);
            return;
        }

        // The previous page's image is cleared so that it does not show while the new one loads.
        h.imageView.setImageDrawable(null);
        if (destroyed)
            return;

        Bitmap existingBitmap = (Bitmap) fullPictureCache.get(itemId);
        CompletableFuture<Bitmap> future;
        if (existingBitmap != null) {
            future = CompletableFuture.completedFuture(existingBitmap);
        } else synchronized (inFlight) {
            CompletableFuture<?> existing = (CompletableFuture<?>) inFlight.get(itemId);
            if (existing != null && !existing.isDone()) {
                Log.v("AdpGallery", "getOrStartBitmapFuture: joining in-flight for " + itemId);
                future = (CompletableFuture<Bitmap>) existing;
            } else {
                future = new CompletableFuture();
                inFlight.put(itemId, future);
                Log.v("AdpGallery", "getOrStartBitmapFuture: starting load for " + itemId);
                TaskRunner.ensureAsyncResult("AdpGallery, loadBitmap",
                        new com.google.android.datatransport.runtime.scheduling.jobscheduling.GalleryBitmapLoad(this, itemId, future));
            }
        }

        // A future that has already completed normally is applied at once. Otherwise
        // BitmapResultConsumer runs on AppBase.executor and holds the holder only weakly.
        if (future.isDone() && !future.isCompletedExceptionally()) {
            applyBitmapIfCurrent(position, itemId, h, (Bitmap) future.getNow(null));
        } else {
            WeakReference<FullScreenViewHolder> weak = new WeakReference(h);
            future.whenCompleteAsync(new BitmapResultConsumer(this, weak, position, itemId), AppBase.executor);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final FullScreenViewHolder h = (FullScreenViewHolder) holder;
        // Clearing the tag makes any late result for this holder fail the id check in
        // applyBitmapIfCurrent.
        h.imageView.setTag(null);
        h.imageView.setImageDrawable(null);
        h.loaded = false;
    }
}
