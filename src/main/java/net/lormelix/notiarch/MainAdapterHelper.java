/*
 * Loads and handles the main package list of AMain through the EndlessScrollListener callbacks.
 * getItems() returns the whole list on the first page only. It prefers a serialized cache file,
 * falls back to NotificationStorage, and preloads bitmaps for the rows likely to be visible.
 * loadMore() then restores the scroll position and reports the count while activity.mode is 1.
 * Clicks open a package or a search result, and long clicks show package options. Swipes ask
 * before deleting a package's notifications. Pull-to-refresh clears the bitmap cache and queues a
 * rebuild of the list.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import net.lormelix.ads.HAdsParent;
import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

public final class MainAdapterHelper extends EndlessScrollListener { //helper class for adapter for AMain listMain

    public final AMain activity;

    public MainAdapterHelper(AMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void loadMore(int itemsCount, int limit, int offset) {
        // Only offsets 0 and 1 pass, because getItems returns everything on the first page and an
        // empty list after that.
        if(activity.mode == 1 && offset <= 1) {//AMain list
            restorePosition();
            activity.onListCountChanged(limit, "AdpHelperForMain");
            activity.afterListLoaded();
            // An exception from reportFullyDrawn is ignored, and the count and list updates above
            // have already run.
            try {
                activity.reportFullyDrawn();
            } catch (Exception ignore) {}
        }
    }

    @Override
    public final DrawableKey getLoader() {
        Drawable icon = AppBase.appContext.getDrawable(R.drawable.ic_close);
        if (icon != null) icon.setTint(BaseActivity.resolveThemeAttr(activity, R.attr.colorOnError));
        return new DrawableKey(icon, BaseActivity.resolveThemeAttr(activity, R.attr.colorError));
    }

    @Override
    public final List getItems(int limit, int offset) {
        // Any later page is empty, which ends endless loading after the single full load.
        if(offset > 0) {
            return new ArrayList<>();
        }

        adapter.setAccentColor(activity.accentColor);
        activity.selectionHelper.setAccentColor(activity.accentColor);
        NotificationStorage.init();

        List<DBDataItem> listActual = null;
        Object cached = null;
        // While NotificationStorage is writing, the cache file is not read. cached stays null and
        // the list comes from getListMain().
        if(NotificationStorage.isWriting) {
            Log.v("NotificationStorage", "getListMainCached, cancel, isWriting");
        } else {
            Log.v("NotificationStorage", "getListMainCached");
            // The read holds the SystemUtils.class lock. An unreadable or corrupt cache file is
            // deleted so later calls do not fail on it again, and cached stays null.
            synchronized (SystemUtils.class) {
                Log.v("HFileSystem", "readObjectFromPrivateFile: NotificationStorage_cache_listMain.cache");
                try (FileInputStream fileIn = AppBase.appContext.openFileInput("NotificationStorage_cache_listMain.cache");
                     ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
                    cached = objectIn.readObject();
                } catch (Throwable ex) {
                    Log.e("HFileSystem", "readObjectFromPrivateFile, readObject", ex);
                    try {
                        AppBase.appContext.deleteFile("NotificationStorage_cache_listMain.cache");
                    } catch (Throwable deleteEx) {
                        Log.e("HFileSystem", "readObjectFromPrivateFile, deleteFile", deleteEx);
                    }
                }
            }
            listActual = (List<DBDataItem>) cached;
        }
        // The null test short-circuits, so isEmpty() is never called on the null listActual left
        // by the isWriting branch. An empty cached list also falls back to the database.
        if(cached == null || listActual.isEmpty()) {
            listActual = NotificationStorage.getListMain();
        }

        // When nothing is measured yet, 10 rows are preloaded; otherwise the visible count plus 3,
        // so 7 visible rows give 10. Each row also warms its package icon in BitmapCache.
        int preloadCount = getVisibleCount();
        if(preloadCount <= 0) preloadCount = 10;
        else preloadCount += 3;
        Log.v(MainAdapterHelper.class.getSimpleName(), "loadItemsPage: preload: " + preloadCount
                + ", items: " + listActual.size());
        for (int i = 0; i < listActual.size() && i < preloadCount; i++) {
            DBDataItem item = listActual.get(i);
            BitmapCache.preload(item);
            BitmapCache.get(item.getInt("id_package"));
        }
        return listActual;
    }

    @Override
    public final void onItemClick(View v, DBDataItem item, int position) {
        super.onItemClick(v, item, position);

        HAdsParent.showInterstitialIfNeeded(activity);

        // With the search bar expanded, rows are search results and open as single items.
        // Otherwise the row opens its package.
        if(activity.searchBar.expanded) {
            activity.openItem(item, true); //from search result
        } else {
            activity.openPackage(item);
        }
    }

    @Override
    public final void onItemSwiped(RecyclerView.ViewHolder holder, int position) {
        super.onItemSwiped(holder, position);
        final DBDataItem itemState = adapter.getItem(position);
        // If the row or its package cannot be found, the swiped row is only rebound through
        // notifyItemChanged and no dialog is shown.
        if(itemState == null) {
            ((RecyclerView.Adapter) adapter).notifyItemChanged(position);
            return;
        }

        final DBDataItem itemPackage = NotificationStorage.getPackageById(itemState.getInt("id_package"));
        if(itemPackage == null) {
            ((RecyclerView.Adapter) adapter).notifyItemChanged(position);
            return;
        }

        // A one-element array shared by the positive-button listener and the dismiss listener, so
        // a value set by one is seen by the other.
        final boolean[] confirmed = {false};
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(AppBase.getLocalizedString(R.string.action_delete_notifications))
            .setMessage(TextUtils.concat(itemPackage.getStringOrEmpty("title"),
                "\n", SystemUtils.makeSmallText("(" + itemPackage.getObject("package") + ")")))
            .setPositiveButton(AppBase.getLocalizedString(R.string.yes),
                new PackageDeleteClickListener(this, confirmed, itemPackage, itemState, (byte) 1))
            .setNegativeButton(AppBase.getLocalizedString(R.string.no), null)
            .setOnDismissListener(new DismissListener(this, confirmed, position, (byte) 0));
        builder.show();

        // The analytics event is logged right after the dialog is shown, whatever the user then
        // chooses.
        com.google.common.util.concurrent.AnalyticsEvents.logEventParams("swipe_left", new androidx.core.util.b[]{
            new androidx.core.util.b("scope", "package"),
            new androidx.core.util.b("app", itemPackage.getStringOrEmpty("package"))});
    }

    @Override
    public final void onItemLongClick(View v, DBDataItem item, int position) {
        super.onItemLongClick(v, item, position);
        activity.showPackageOptions(item);
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        activity.setRefreshing(true);
        // The bitmap cache is cleared before the adapter refresh, so rows drawn by the refresh do
        // not reuse old bitmaps.
        BitmapCache.clear();
        if(activity.mainAdapter != null) activity.mainAdapter.refresh();
        NotificationStorage.enqueueListMainRefresh();
        com.google.common.util.concurrent.AnalyticsEvents.logEvent("swipe_refresh", "swipe_refresh_" + com.google.protobuf.x.i(activity.mode));
    }
}
