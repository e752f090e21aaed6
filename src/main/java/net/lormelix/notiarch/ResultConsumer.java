/*
 * Carries one main-thread completion step for several background jobs, chosen by kind: each
 * instance holds two context objects, and accept casts them and the result to the types its kind
 * expects. Kind 0 applies a window color, 1 sets the main toolbar logo from an icon, 2 fills the
 * blacklist adapter, 3 appends a loaded page to the grid and may chain the next load, and any
 * other kind logs one bundle key. A kind paired with objects of the wrong types fails with a
 * ClassCastException.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.lormelix.db.DBDataItem;

public final class ResultConsumer implements Consumer {
    /**
     * Selects the branch in accept; any value other than 0 to 3 falls to the bundle dump.
     */
    public final byte kind;
    public final Object first;
    public final Object second;

    /**
     * Builds a kind 3 consumer for a grid page load; finishRunnable may be null.
     */
    public ResultConsumer(GridAdapter listRefresher, boolean unusedFlag, Runnable finishRunnable) {
        this.kind = 3;
        this.first = listRefresher;
        this.second = finishRunnable;
    }

    public ResultConsumer(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
        // source: BaseActivity, colorWindowBgRunnable onPost
        case 0: {
            BaseActivity activity = (BaseActivity) first;
            activity.applyWindowBgColor((Integer) value, (View[]) second);
            break;
        }

        // source: AMain, updateWindowBgAsync onPost
        case 1: {
            AMain activity = (AMain) first;
            DBDataItem item = (DBDataItem) second;
            Bitmap iconBitmap = (Bitmap) value;

            // A null bitmap skips the color update and clears the logo; emptyBitmap still drives
            // the color but also clears the logo, since the break is reached only for a real icon.
            if (iconBitmap != null) {
                activity.applyWindowBgColorOnPackage(item, iconBitmap, activity.bnvMenu);
                if (iconBitmap != AdapterNotifications.emptyBitmap) {
                    activity.toolbar.setLogo(new BitmapDrawable(activity.getResources(), iconBitmap));
                    break;
                }
            }
            activity.toolbar.setLogo(null);
            break;
        }

        // source: BlacklistAdapter, readDataAsync onPost
        case 2: {
            BlacklistAdapter adapter = (BlacklistAdapter) first;
            Runnable runnable = (Runnable) second;
            List<DBDataItem> cursor = (List<DBDataItem>) value;
            // Read here, on the main thread, so a checkbox tapped while the list was built counts.
            String[] checked = NotificationStorage.getCommaList(adapter.listKey);
            adapter.checkedPackages = checked != null ? Arrays.asList(checked) : new ArrayList<>();
            // Clearing before addAll replaces the whole list rather than appending to it.
            adapter.clear();
            adapter.addAll(cursor);
            adapter.notifyDataSetChanged();
            runnable.run();
            androidx.collection.LruCache iconCache = BlacklistAdapter.iconCache;
            int cacheSize = iconCache.size();
            net.lormelix.util.Log.v("AdpBlacklist", "onPost, in cache: " + cacheSize + ", " + iconCache);
            break;
        }

        // source: ListRefresher, refreshData onPost
        case 3: {
            GridAdapter listRefresher = (GridAdapter) first;
            Runnable finishRunnable = (Runnable) second;
            List<DBDataItem> cursor = (List<DBDataItem>) value;
            // a null result counts as no new items
            int newItemsCount = cursor != null ? cursor.size() : 0;
            ArrayList<DBDataItem> targetRepo = listRefresher.items;
            // An empty page leaves the list and page counter as they are, but still ends loading
            // and marks the end.
            if (newItemsCount > 0) {
                int oldLastIndex = targetRepo.size();
                targetRepo.addAll(cursor);
                listRefresher.page++;
                listRefresher.notifyItemRangeInserted(oldLastIndex, newItemsCount);
                if (oldLastIndex > 0) {
                    // Repaint the previous row group to adjust its bottom corners.
                    int rem = oldLastIndex % 4;
                    int prevGroupSize = (rem == 0) ? 4 : rem;
                    int groupStartIndex = oldLastIndex - prevGroupSize;
                    listRefresher.notifyItemRangeChanged(groupStartIndex, oldLastIndex - groupStartIndex, "PAYLOAD_SHAPE_ONLY");
                }
            }
            listRefresher.loading = false;
            // Fewer than 60 items, a short page, means no further page is expected.
            listRefresher.endReached = newItemsCount < 60;
            AdapterHelper scrollListener = listRefresher.helper;
            if (scrollListener != null) {
                scrollListener.onDataLoaded(newItemsCount, targetRepo.size(), listRefresher.page);
                // while more pages may follow and the grid isn't filled yet, ask for the next one
                if (!listRefresher.endReached) {
                    View sListView = listRefresher.helper.recyclerView;
                    if (sListView != null)
                        sListView.post(() -> {
                            if (scrollListener.getVisibleCount() >= targetRepo.size())
                                listRefresher.requestLoad(null, true, false);
                        });
                }
            }
            if (finishRunnable != null)
                finishRunnable.run();
            break;
        }

        // source: net.lormelix.util.Log.dumpBundle, forEach
        default: {
            Bundle bundle = (Bundle) first;
            String tag = (String) second;
            String k = (String) value;
            Object o = bundle.get(k);
            String v;
            if (o == null)
                v = "null";
            else if (o.getClass().isArray()) {
                // Wrapping the array lets deepToString handle primitive and nested arrays alike;
                // an int array of 1 and 2 gives "[[1, 2]]", and stripping the outer brackets
                // leaves "[1, 2]".
                String s = Arrays.deepToString(new Object[] { o });
                v = s.substring(1, s.length() - 1);
            }
            else
                v = o.toString();
            String oClass = o != null ? " (" + o.getClass().getSimpleName() + ")" : "";
            String m = "dumpBundle | k: " + k + ", v: " + v + oClass;
            Log.d(tag, "| " + m);
            net.lormelix.util.Log.appendToBuffer(tag, m, null);
            net.lormelix.util.Log.logToCrashServiceIfNeeded(tag, "| " + m);
        }
        }
    }
}
