/*
 * Shows notifications as a four-column grid of picture tiles loaded page by page. requestLoad
 * hands the next page number to a DataLoader through TaskRunner and its result to a
 * ResultConsumer, while the loading and endReached flags stop overlapping or surplus requests;
 * setHelper, reload and clear reset paging. One static picture cache is shared by bindItem,
 * removeItem and loadThumbnail. Corner shapes depend on position, so a removal rebinds the
 * following tiles with a shape-only payload.
 */
package net.lormelix.notiarch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.cache.BitmapCache;

/**
 * Adapter for displaying paged notifications in grid view
 */
public final class GridAdapter extends RecyclerView.Adapter implements ItemSource {
    private static final String TAG_NAME = "AdpGrid";
    private static final String PAYLOAD_SHAPE_ONLY = "PAYLOAD_SHAPE_ONLY";
    public static final NotiTable dbHelper = (NotiTable) DbDataSource.getInstance(NotiTable.class);
    /**
     * An eighth of maxMemoryKb with a floor of 8192, e.g. 262144 gives 32768; clearCache passes -1
     * to trimToSize.
     */
    public static final BitmapCache pictureCache = new BitmapCache(Math.max(8 * 1024, SystemUtils.getMaxMemoryKb() / 8), "gridPictures");
    /**
     * A quarter of the reported dimension plus 20, e.g. 1080 gives 290, while 1440 gives 380 and
     * is capped to 320.
     */
    public static final int thumbSize = Math.min((SystemUtils.getScreenDimension(6) / 4) + 20, 320);//thumbnail edge, capped at 320

    public final Handler handler = new Handler(Looper.getMainLooper());
    public AdapterHelper helper;
    public final ArrayList<DBDataItem> items = new ArrayList<>();
    public int itemHeight;
    public int page = 0;
    /**
     * Set by requestLoad before a load starts; while it or endReached is true, requestLoad ignores
     * calls.
     */
    public boolean loading = false;
    public boolean endReached = false;
    public final int backgroundColor;
    public final int textColor;
    public final ShapeAppearanceModel cornerTopLeft;
    public final ShapeAppearanceModel cornerTopRight;
    public final ShapeAppearanceModel cornerBottomLeft;
    public final ShapeAppearanceModel cornerBottomRight;
    public final ShapeAppearanceModel cornerNone;

    public GridAdapter(AMain ctx) {
        updateDimensions(ctx);

        this.backgroundColor = BaseActivity.resolveThemeAttr(ctx, R.attr.colorBackground);
        this.textColor = BaseActivity.resolveThemeAttr(ctx, R.attr.thirdTextColor);

        this.cornerTopLeft = ShapeAppearanceModel.builder(ctx, R.style.GalleryCornerTopLeft, 0).build();
        this.cornerTopRight = ShapeAppearanceModel.builder(ctx, R.style.GalleryCornerTopRight, 0).build();
        this.cornerBottomLeft = ShapeAppearanceModel.builder(ctx, R.style.GalleryCornerBottomLeft, 0).build();
        this.cornerBottomRight = ShapeAppearanceModel.builder(ctx, R.style.GalleryCornerBottomRight, 0).build();
        this.cornerNone = ShapeAppearanceModel.builder(ctx, R.style.GalleryCornerNone, 0).build();
    }

    /**
     * Clear gallery image cache
     */
    public static void clearCache() {
        Log.v(TAG_NAME, "clearCache");
        pictureCache.trimToSize(-1);
    }

    /**
     * Sets AdapterHelper in adapter and starts loading the first page
     */
    public final void setHelper(AdapterHelper helper) {
        // The old helper is notified only when a different one replaces it; setting the same
        // helper again still calls onSetInAdapter.
        handler.removeCallbacksAndMessages(null);//drop pending callbacks, if any
        if(this.helper != null && this.helper != helper)
            this.helper.onRemovedFromAdapter();
        this.helper = helper;
        helper.onSetInAdapter();
        page = 0;
        endReached = false;
        // Starts an initial, clearing load of page 1, unless a load is already in flight, in which
        // case requestLoad returns early.
        requestLoad(null, true, true);
    }

    /**
     * Set corner shape for item by its position in the grid
     */
    public final void applyCorners(NotiViewHolder2 holder, int pos) {
        int size = this.items.size();
        int mod = pos % 4;
        boolean topRow = pos < 4;
        int modLast = size % 4;
        // The bottom row is the last size % 4 items, or the last four when size divides evenly:
        // for 10 items positions 8 and 9, for 8 items positions 4 to 7.
        boolean bottomRow = pos >= size - (modLast != 0 ? modLast : 4);

        // Top-row checks run first, so with four or fewer items position 0 gets the top-left
        // shape.
        if(topRow) {
            if(mod == 0) {
                holder.picture.setShapeAppearanceModel(this.cornerTopLeft);
                return;
            } else if(mod == 3) {
                holder.picture.setShapeAppearanceModel(this.cornerTopRight);
                return;
            }
        }
        if(bottomRow) {
            if(mod == 0) {
                holder.picture.setShapeAppearanceModel(this.cornerBottomLeft);
                return;
            } else if(mod == 3 || pos == size - 1) {
                holder.picture.setShapeAppearanceModel(this.cornerBottomRight);
                return;
            }
        }

        holder.picture.setShapeAppearanceModel(this.cornerNone);
    }

    /**
     * Update tile height from screen width
     */
    public final void updateDimensions(@NonNull AMain activity) {
        Resources res = activity.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // A quarter of the display width, e.g. 1080 px gives 270, matching the four columns
        // applyCorners assumes.
        itemHeight = displayMetrics.widthPixels / 4;
        Log.v(TAG_NAME, "updateDimensions, thumbSize: " + thumbSize + ", itemHeight: " + itemHeight);
    }

    /**
     * Reset adapter and request loading page 1
     */
    public final void reload(Runnable afterLoad) {
        endReached = false;
        // requestLoad clears the items, restarts at page 1 as a non-initial load and hands
        // afterLoad to ResultConsumer.
        requestLoad(afterLoad, false, true);
    }

    /**
     * Remove all items and reset paging
     */
    public final void clear() {
        Log.v(TAG_NAME, "clear");
        int count = items.size();
        items.clear();
        page = 0;
        endReached = false;
        if(count > 0)
            notifyItemRangeRemoved(0, count);
    }

    /**
     * Request loading next item page
     *
     * @param clear if items should be cleared before loading (like on refresh or search)
     */
    @Override
    public final void requestLoad(final Runnable onEnd, final boolean initial, final boolean clear) {
        if(loading || endReached)
            return;

        loading = true;

        if(clear) {
            page = 0;
            int count = items.size();
            items.clear();
            if(count > 0)
                notifyItemRangeRemoved(0, count);
        }

        int nextPage = page + 1;
        // page is not advanced here; DataLoader receives nextPage and ResultConsumer receives
        // onEnd.
        TaskRunner.executeThenAccept("AdpGrid, loadItemsNextPage", new DataLoader(this, nextPage), new ResultConsumer(this, onEnd, (byte) 3));
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NotiViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid, parent, false));
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        bindItem((NotiViewHolder2) holder, pos, new ArrayList<>());
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos, @NonNull List payloads) {
        bindItem((NotiViewHolder2) holder, pos, payloads);
    }

    /**
     * Populate item properties to view
     */
    public final void bindItem(NotiViewHolder2 holder, int position, List payloads) {
        // A shape-only payload, sent by removeItem, only re-rounds corners and keeps the picture,
        // icon and listeners already bound.
        if(!payloads.isEmpty() && payloads.contains(PAYLOAD_SHAPE_ONLY)) {
            applyCorners(holder, position);
            return;
        }

        DBDataItem item = this.items.get(position);
        int itemDataId = item.getDataId();
        int packageId = item.getInt("id_package");

        ShapeableImageView picture = holder.picture;
        // Tagged with the data id that is also passed to ImageLoadCallback2.
        picture.setTag(Integer.valueOf(itemDataId));
        ViewGroup.LayoutParams params = picture.getLayoutParams();
        if(params.height != itemHeight) {
            params.height = itemHeight;
            picture.setLayoutParams(params);
        }
        applyCorners(holder, position);

        int pictureDataId = item.getDataId();
        Bitmap bitmap = (Bitmap) pictureCache.get(pictureDataId);
        if(bitmap != null) {
            picture.setImageBitmap(bitmap);
            picture.setVisibility(View.VISIBLE);
        } else {
            // Cleared first, so a reused holder does not show the previous item's picture while
            // this one loads.
            picture.setImageDrawable(null);
            TaskRunner.executeThenAccept("AdpGrid, setImage", new DataItemSupplier(item, (byte) 1), new ImageLoadCallback2(picture, pictureDataId, (byte) 0));
        }

        int backSurfaceColor = BitmapUtils.getContrastColor(item.getInt("color"), this.backgroundColor, textColor);
        holder.appIcon.setColorFilter(backSurfaceColor, PorterDuff.Mode.SRC_ATOP);
        ImageView appIcon = holder.appIcon;
        int iconDataId = item.getDataId();
        // With no small-icon bytes and is_iconSmall unset, the tint is removed and the package's
        // icon is shown; otherwise the small icon is loaded through the shared small-icon cache.
        if(item.getBytes("iconSmall") == null && !item.getBoolean("is_iconSmall")) {
            appIcon.setColorFilter(null);
            AdapterNotifications.setPackageIcon(packageId, appIcon);
        } else {
            AdapterNotifications.loadIcon(item, "iconSmall", appIcon, holder, AdapterNotifications.smallIconCache, AdapterNotifications.iconSizePx, null, new AppIconRunnable(appIcon, iconDataId, packageId));
        }

        // New listeners on each bind hold this holder and item rather than those from an earlier
        // binding.
        holder.itemView.setOnClickListener(new ItemClickListener(this, holder, item));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, item));
    }

    @Override
    public final DBDataItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Remove item from the list and its picture from cache
     *
     * @param dataItem the item to remove
     */
    @Override
    public final void removeItem(DBDataItem dataItem) {
        Log.v(TAG_NAME, "removeItem: " + dataItem.getDataId());

        int id = dataItem.getDataId();
        Log.v(TAG_NAME, "clearCacheFor: " + id);
        // Removed before the lookup, so the picture is dropped even if the item is no longer
        // listed.
        pictureCache.remove(id);

        int pos = -1;
        // Matches by data id, so another object for the same row still finds its tile; only the
        // first match is removed.
        for(int c = 0; c < items.size(); c++)
            if(items.get(c).getDataId() == dataItem.getDataId()) {
                pos = c;
                break;
            }
        if(pos != -1) {
            items.remove(pos);
            notifyItemRemoved(pos);
            // Each later tile moves one cell, so its corners are refreshed; removing position 5 of
            // 10 refreshes positions 5 to 8.
            notifyItemRangeChanged(pos, items.size() - pos, PAYLOAD_SHAPE_ONLY);
        }
    }

    /**
     * Load item thumbnail from cache, item data or database
     */
    public static Bitmap loadThumbnail(DBDataItem dataItem) {
        int dataId = dataItem.getDataId();
        Bitmap cached = (Bitmap) pictureCache.get(dataId);
        if(cached != null)
            return cached;

        // Queries the database only when the item's bytes are not a valid image; an empty result
        // leaves those bytes for the resize.
        byte[] imageBytes = dataItem.getBytes("picture");
        if(!BitmapUtils.isValidImageBytes(imageBytes)) {
            ArrayList list = dbHelper.queryColumnAsBlobs("SELECT picture FROM noti WHERE _id=" + dataId);
            if(!list.isEmpty())
                imageBytes = (byte[]) list.get(0);
        }
        Bitmap bitmap = BitmapUtils.resizeBytesIfNeeded(imageBytes, thumbSize, thumbSize);
        // A null bitmap is not cached, so the next call tries the item and the database again.
        if(bitmap != null) {
            pictureCache.put(dataId, bitmap);
            dataItem.put(null, "picture");
            return bitmap;
        }
        return null;
    }
}
