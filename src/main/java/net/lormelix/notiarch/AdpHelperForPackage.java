/*
 * Drives the grid screen for one app's notifications on behalf of AMain. loadItemsPage pages rows
 * of the noti table for selectedPackageId, newest first, and starts picture loading for the rows
 * likely to be visible. The item and scroll callbacks send taps, long presses, left swipes,
 * scrolling and pull-to-refresh back to the activity, its search bar and its action button. A left
 * swipe asks for confirmation in a dialog whose listeners share one flag, created fresh for each
 * swipe.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import net.lormelix.ads.HAdsParent;
import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * AdapterHelper for viewing single package in grid view
 */
public final class AdpHelperForPackage extends AdapterHelper {

    public final AMain activity;

    public AdpHelperForPackage(AMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataLoaded(int loadType, int page, int resultCount) {
        // Acts only in view mode 2, and only when there is one result or none; it then restores
        // the saved position, refreshes the empty view for this page and hides the loading
        // indicator.
        if(activity.viewMode == 2) {
            if(resultCount <= 1) {
                restorePosition();
                activity.updateEmptyView(page, "AdpHelperForPackage->afterHandleResult");
                activity.loadingHide();
            }
        }
    }

    @Override
    public final DividerSpec createSwipeHandler() {
        // The tint is skipped when the drawable is missing, and the background is still built,
        // with a null icon.
        Drawable icon = AppBase.instance.getDrawable(R.drawable.ic_close);
        if(icon != null)
            icon.setTint(BaseActivity.resolveThemeAttr(activity, R.attr.colorOnError));
        return new DividerSpec(icon, BaseActivity.resolveThemeAttr(activity, R.attr.colorError));
    }

    @Override
    public final boolean isGrid() {
        return true;
    }

    @Override
    public final List loadItemsPage(int limit, int offset) {
        String columns = TextUtils.join(", ", NotiTable.getSelectColumns());
        // Ties on time break on _id, so rows sharing a timestamp keep one order across pages;
        // limit 20 with offset 40 returns rows 41 to 60.
        List<DBDataItem> itemsPage = AMain.db.queryItems("SELECT " + columns + " FROM noti WHERE id_package=" + selectedPackageId
                + " ORDER BY time DESC, _id DESC LIMIT " + limit + " OFFSET " + offset, null);
        if(offset == 0) {//on first page, initialize package cache
            NotificationStorage.getPackageById(selectedPackageId);
        }

        //preload pictures of the first visible items
        int preload = getVisibleCount();
        // Preloads the visible count plus three, e.g. 8 visible gives 11, or 10 when none are
        // counted; the loop also stops at the end of the page.
        if(preload <= 0)
            preload = 10;
        else
            preload += 3;
        Log.v(AdpHelperForPackage.class.getSimpleName(), "loadItemsPage: preload: " + preload + ", items: " + itemsPage.size());
        for(int c = 0; c < itemsPage.size(); c++) {
            if(c >= preload)
                break;
            AdapterNotifications.preloadPictures(itemsPage.get(c));
        }

        return itemsPage;
    }

    @Override
    public final void onItemClick(View view, DBDataItem dataItem, int position) {
        super.onItemClick(view, dataItem, position);

        // Runs before the search check, so it happens whether the click shows the menu or opens.
        HAdsParent.showInterstitialIfNeeded(activity);

        // With search open, a tap shows the item's menu as a search result.
        if(activity.searchBar.expanded)
            activity.openItem(dataItem, true);
        else {
            // Outside search, the notification opens with the package record looked up by the same
            // id that filtered the page.
            App.openNotificationFromItem(activity, dataItem, NotificationStorage.getPackageById(selectedPackageId));
            com.google.firebase.concurrent.Analytics.logEvent("list_package", "list_package_open_noti");
        }
    }

    @Override
    public final void onItemRemoved(int position, DBDataItem dataItem) {
        super.onItemRemoved(position, dataItem);
        activity.updateEmptyView(position, "AdpHelperForPackage->onItemRemoved");
    }

    @Override
    public final void onItemLongClick(View view, DBDataItem dataItem, int position) {
        super.onItemLongClick(view, dataItem, position);
        // A long press always shows the menu, passing false where the search-open tap passes true.
        activity.openItem(dataItem, false);
    }

    @Override
    public final void onItemSwipedLeft(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onItemSwipedLeft(viewHolder, position);
        DBDataItem dataItem = adapter.getItem(position);
        // With no item at this position, the row is only redrawn so it leaves its swiped state,
        // and no dialog is shown.
        if(dataItem == null) {
            ((RecyclerView.Adapter) adapter).notifyItemChanged(position);
            return;
        }

        final boolean[] deleted = {false};//shared with the dialog listeners

        // Yes goes to DeleteConfirmListener and No has no listener; any way of closing the dialog
        // reaches DialogDismissListener with the position and the shared flag.
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
        b.setTitle(AppBase.getSettingString(R.string.notification))
                .setMessage(AppBase.getSettingString(R.string.remove_question))
                .setPositiveButton(AppBase.getSettingString(R.string.yes), new DeleteConfirmListener(this, deleted, dataItem))
                .setNegativeButton(AppBase.getSettingString(R.string.no), null)
                .setOnDismissListener(new DialogDismissListener(this, deleted, position, (byte) 1));
        b.create().show();

        // Logged as soon as the dialog is shown, before the user answers, and only when the
        // package record is found.
        DBDataItem dataPackage = NotificationStorage.getPackageById(dataItem.getInt("id_package"));
        if(dataPackage != null) {
            com.google.firebase.concurrent.Analytics.logEventParams("swipe_left", new Pair[]{new Pair<>("scope", "noti"), new Pair<>("app", dataPackage.getStringOrEmpty("package"))});
        }
    }

    @Override
    public final void onScrollInfo(int pos, int pos_y, int topRowVerticalPosition, int scrollState, int firstViewItem, boolean top) {
        super.onScrollInfo(pos, pos_y, topRowVerticalPosition, scrollState, firstViewItem, top);

        // A negative vertical delta shows the button and a positive one hides it; zero changes
        // nothing.
        if(pos_y < 0 && !activity.fabAction.isShown())
            activity.fabAction.show();
        else if(pos_y > 0 && activity.fabAction.isShown())
            activity.fabAction.hide();
    }

    @Override
    public final void onSwipeRefresh() {
        super.onSwipeRefresh();

        activity.reloadMain(true);
        activity.adapter.reload(this);

        com.google.firebase.concurrent.Analytics.logEvent("swipe_refresh", "swipe_refresh_".concat(String.valueOf(activity.viewMode)));
    }
}
