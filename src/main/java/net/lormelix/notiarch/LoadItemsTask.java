package net.lormelix.notiarch;

import android.text.TextUtils;

import com.vungle.ads.internal.c3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppUtils;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskBase;

/**
 * Implementation of {@link TaskBase} used from {@link GalleryAdapter}.
 * <p>
 * Loads items with the given ids from the database into memory cache.
 */
public final class LoadItemsTask extends TaskBase {
    /**
     * Integer ids that are joined into the SQL IN list. The set must not be empty, because "IN ()"
     * is rejected by SQLite.
     */
    public final HashSet ids;
    public final c3 onLoaded;
    public final boolean refreshAdapter;
    public final GalleryAdapter adapter;

    /**
     * @param onLoaded run when the items are loaded, may be null
     */
    public LoadItemsTask(GalleryAdapter adapter, HashSet ids, c3 onLoaded, boolean refreshAdapter) {
        super("loadItemsForPosition");
        this.ids = ids;
        this.onLoaded = onLoaded;
        this.refreshAdapter = refreshAdapter;
        this.adapter = adapter;
    }

    @Override
    public void onResult(Object resultObject) {
        // onResult runs after call(). The ids leave loadingIds even when some were not found, so
        // they can be requested again.
        Set downloadedIds = (Set) resultObject;

        adapter.loadingIds.removeAll(ids);
        if(onLoaded != null)
            onLoaded.run();
        // Only ids actually returned by the query are refreshed; ids with no row stay out of the
        // cache.
        if(refreshAdapter && !downloadedIds.isEmpty()) {
            //update the adapter positions of loaded items, except the selected one
            for(Integer id: (Set<Integer>) downloadedIds) {
                int position = AppUtils.indexOf(adapter.itemIds, id);
                // indexOf gives -1 for ids no longer in itemIds. The selected position is skipped,
                // as the comment above says.
                if(position > -1 && position != adapter.currentSelectedPosition) {
                    Log.d("AdpGallery", "loadItemsForPosition, onPost, notifyItemChanged: " + position);
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public Object call() {
        HashSet downloadedIds = new HashSet();
        ArrayList result = GalleryAdapter.notiDb.query("SELECT * FROM noti WHERE _id IN (" + TextUtils.join(",", ids) + ")", null);
        for(Object item: result) {
            DBDataItem dbDataItem = (DBDataItem) item;
            GalleryAdapter.itemCache.put(dbDataItem.getDataId(), dbDataItem);
            downloadedIds.add(dbDataItem.getDataId());

            //decode on the background thread
            GalleryAdapter.decodeItemBitmap(dbDataItem);
        }
        return downloadedIds;
    }
}
