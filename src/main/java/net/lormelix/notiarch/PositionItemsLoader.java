/*
 * Loads the data items and bitmaps behind a batch of ids for one gallery position, completing one
 * future per id through the owning GalleryAdapter. Ids already in GalleryAdapter.itemCache are
 * left out of a single IN query on the noti table. Each id then takes its item from the query
 * result or the cache, decodes its bitmap and stores the item back in the cache. The ids and
 * futures arrays run in parallel, and only their first count entries are read.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;
import net.lormelix.util.async.ResultProvider;

public final class PositionItemsLoader implements ResultProvider
{
    public final GalleryAdapter owner;

    public final int count;
    public final int[] ids;
    public final CompletableFuture[] futures;
    public final int position;

    public PositionItemsLoader(GalleryAdapter owner, final int countCopy, int[] idsCopy, CompletableFuture[] futuresWrapperCopy, final int posCopy)
    {
        this.owner = owner;

        count = countCopy;
        ids = idsCopy;
        futures = futuresWrapperCopy;
        position = posCopy;
    }
    @Override
    public final Object get()
    {
        int i = 0;
        try
        {
            // A destroyed owner returns before any query, and the finally block still completes
            // every future with null.
            if(owner.destroyed)
                return null;

            // Builds a comma-separated id list: ids 4, 9 and 12 with 9 cached give "4,12". The
            // builder stays null when all ids are cached, and then no query runs.
            StringBuilder builder = null;
            for(int index = 0; index < count; index++)
            {
                int id = ids[index];
                if(GalleryAdapter.itemCache.get(id) != null)
                    continue;
                if(builder == null)
                    builder = new StringBuilder(32);
                else
                    builder.append(',');
                builder.append(id);
            }

            List<DBDataItem> fromDb = null;
            if(builder != null)
            {
                fromDb = GalleryAdapter.database.queryItems(
                        "SELECT * FROM noti WHERE _id IN (" + builder + ")", null);
            }

            for(int index = 0; index < count; index++)
            {
                int id = ids[index];
                CompletableFuture future = futures[index];
                // If the adapter is destroyed during the loop, each remaining future is finished
                // with null instead of being decoded.
                if(owner.destroyed)
                {
                    owner.finishFuture(id, future, null);
                    continue;
                }
                DBDataItem dbDataItem = null;
                if(fromDb != null)
                {
                    int size = fromDb.size();
                    int j = 0;
                    // A linear search of the query result for the matching id; an id missing from
                    // the result falls back to the cache below.
                    for(; j < size; j++)
                    {
                        DBDataItem item = fromDb.get(j);
                        if(item.getDataId() == id)
                        {
                            dbDataItem = item;
                            break;
                        }
                    }
                }
                if(dbDataItem == null)
                {
                    dbDataItem = (DBDataItem) GalleryAdapter.itemCache.get(id);
                }
                Bitmap bitmap = null;
                if(dbDataItem != null)
                {
                    bitmap = GalleryAdapter.decodeBitmap(dbDataItem);
                    GalleryAdapter.itemCache.put(id, dbDataItem);
                }

                // Only bitmaps for the currently selected position are prepared for drawing in
                // advance.
                if(bitmap != null && !bitmap.isRecycled() && !owner.destroyed && position == owner.selectedPosition)
                {
                    bitmap.prepareToDraw();
                }
                owner.finishFuture(id, future, bitmap);
            }
        }
        catch(Throwable e)
        {
            Log.e("AdpGallery",
                    "loadItemsForPosition, pos: " + position, e);
        }
        finally
        {
            //complete every future still pending
            for(; i < count; i++)
            {
                // Since i is not advanced before this point, the scan covers every entry, and
                // isDone skips futures the main loop already completed, so a thrown error leaves
                // none pending.
                if(!futures[i].isDone())
                    owner.finishFuture(ids[i], futures[i], null);
            }
        }

        return null;
    }
}
