package net.lormelix.notiarch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;

/**
 * Drives the picture grid. It pages through rows that have a picture, newest first and optionally
 * limited to the selected package, and warms the thumbnail and small-icon caches for the first
 * screen. Load results update the main screen only while it is in view mode 4. A click opens the
 * gallery and a long-click opens the item.
 */
public final class GridHelper extends AdapterHelper {
    public final AMain main;

    public GridHelper(AMain main) {
        this.main = main;
    }

    @Override
    public void onDataLoaded(int itemCount, int totalCount, int offset) {
        AMain main = this.main;
        if (main.viewMode != 4)
            return;

        main.updateEmptyView(totalCount, "AdpHelperForGrid->afterHandleResult");
        main.loadingHide();
    }

    @Override
    public int getPreloadThreshold() {
        // Raises the default of 12 to 40, so with 200 loaded items the next page is requested once
        // the visible range reaches position 160.
        return 40;
    }

    @Nullable
    @Override
    public List<DBDataItem> loadItemsPage(int itemCount, int offset) {
        // Sorting by time and then _id gives equal times a fixed order, so LIMIT/OFFSET pages
        // neither repeat nor skip rows. is_iconSmall is 1 when a small icon is stored, and every
        // row is marked as a picture.
        List<DBDataItem> items = AMain.db.queryItems(new StringBuilder()
                .append("SELECT ")
                .append(TextUtils.join(", ", Arrays.asList(
                        "_id",
                        "id_package",
                        "time",
                        "color",
                        "iconSmall",
                        "CASE WHEN iconSmall IS NULL THEN 0 ELSE 1 END AS is_iconSmall",
                        "1 AS is_picture"
                )))
                .append(" FROM noti WHERE picture IS NOT NULL ")
                .append(selectedPackageId != 0 ? "AND id_package=" + selectedPackageId + " " : "")
                .append("ORDER BY time DESC, _id DESC LIMIT ")
                .append(itemCount)
                .append(" OFFSET ")
                .append(offset)
                .toString(), null);

        // Only the first page preloads: the visible count plus 4, or 24 when nothing is laid out
        // yet. For example, 20 visible cells preload 24 items, capped by the page size.
        if (offset == 0) {
            int internalLoad = getVisibleCount();
            if (internalLoad <= 0)
                internalLoad = 24;
            else
                internalLoad += 4;

            Log.v(GridHelper.class.getSimpleName(), "loadItemsPage Grid: " + "initial preload: " + internalLoad + ", items: " + items.size());

            for (int i = 0; i < items.size() && i < internalLoad; i++) {
                DBDataItem dbItem = items.get(i);
                if (dbItem == null)
                    continue;

                //preload to fill the view at start
                GridAdapter.loadThumbnail(dbItem);
                AdapterNotifications.decodeAndCache(dbItem, "iconSmall", AdapterNotifications.smallIconCache, AdapterNotifications.iconSizePx, false);
            }
        }

        return items;
    }

    @Override
    public void onItemClick(@NonNull View view, @NonNull DBDataItem item, int index) {
        super.onItemClick(view, item, index);

        AMain main = this.main;
        // The gallery opens only while searchList is set. It receives the item id and the selected
        // package id, where 0 means all packages.
        if (main.searchList != null) {
            Intent intent = new Intent(main, AGallery.class);
            intent.putExtra("item_id", item.getDataId());
            intent.putExtra("package_id", selectedPackageId);
            main.startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(@NonNull View view, @NonNull DBDataItem item, int index) {
        super.onItemLongClick(view, item, index);

        // Marks the item as a picture before opening it; the second argument is true only when no
        // package is selected.
        item.put(1, "is_picture");

        main.openItem(item, selectedPackageId == 0);
    }
}
