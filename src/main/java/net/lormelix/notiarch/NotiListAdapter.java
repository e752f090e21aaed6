/*
 * Supplies the list on the main screen. It loads the whole list in one page, reading a serialized
 * list cached in a private file and falling back to a storage task when the cache is being
 * written, unreadable or empty. It then preloads pictures and package icons for the first rows.
 * Taps, long presses, left swipes and swipe refresh are routed to the activity, and a finished
 * load in view mode 1 clears the activity's loading state.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import net.lormelix.ads.HAdsParent;
import net.lormelix.db.DBDataItem;
import net.lormelix.db.NotificationStorageTask;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;

public final class NotiListAdapter extends AdapterHelper {
    public final AMain activity;

    public NotiListAdapter(@NonNull final AMain activity) {
        this.activity = activity;
    }

    @Override
    public void onDataLoaded(int offset, int returnedCount, int limit) {
        // Only in view mode 1, with a limit of at most 1, does a load restore the saved position,
        // update the empty view with the returned count and hide loading; a failing
        // reportFullyDrawn is ignored.
        if (activity.viewMode == 1 && limit <= 1) {
            restorePosition();
            activity.updateEmptyView(returnedCount, "AdpHelperForMain");
            activity.loadingHide();
            try {
                activity.reportFullyDrawn();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public DividerSpec createSwipeHandler() {
        Drawable icon = AppBase.instance.getDrawable(R.drawable.ic_close);
        if (icon != null) {
            icon.setTint(BaseActivity.resolveThemeAttr(activity, R.attr.colorOnError));
        }
        return new DividerSpec(icon, BaseActivity.resolveThemeAttr(activity, R.attr.colorError));
    }


    @NonNull
    @Override
    public List<DBDataItem> loadItemsPage(int pageSize, int offset) {
        // Everything arrives with offset 0; any later offset gets an empty list.
        if (offset > 0) {
            return new java.util.ArrayList<>();
        }

        NotificationStorage.init();
        // Read the cached main list from its private file unless it is being written
        List<DBDataItem> cached = null;
        if (NotificationStorage.isWriting) {
            Log.v("NotificationStorage", "getListMainCached, cancel, isWriting");
        } else {
            Log.v("NotificationStorage", "getListMainCached");
            Object cachedObject = null;
            // The read holds the SystemUtils.class lock, so it sees a complete file only if writers
            // of this file hold the same lock.
            synchronized (SystemUtils.class) {
                Log.v("HFileSystem", "readObjectFromPrivateFile: NotificationStorage_cache_listMain.cache");
                try {
                    Object value;
                    try (FileInputStream fis = AppBase.instance.openFileInput("NotificationStorage_cache_listMain.cache");
                         ObjectInputStream ois = new ObjectInputStream(fis)) {
                        value = ois.readObject();
                    }
                    cachedObject = value;
                } catch (Throwable e) {
                    Log.e("HFileSystem", "readObjectFromPrivateFile, readObject", e);
                    try {
                        AppBase.instance.deleteFile("NotificationStorage_cache_listMain.cache");
                    } catch (Throwable e1) {
                        Log.e("HFileSystem", "readObjectFromPrivateFile, deleteFile", e1);
                    }
                }
            }
            cached = (List<DBDataItem>) cachedObject;
        }

        // Fall back to DB read on cache miss
        List<DBDataItem> list;
        // An empty cached list counts as a miss as well as a null one.
        if (cached != null && !cached.isEmpty()) {
            list = cached;
        } else {
            list = (List<DBDataItem>) TaskRunner.ensureSingleCall("NotificationStorage, readRealListMain", new NotificationStorageTask((byte) 5));
            // A null result from the storage task becomes an empty list, so this method never
            // returns null.
            if (list == null) {
                list = new java.util.ArrayList<>();
            }
        }

        // Preload pictures and package icons of the first items
        int visibleCount = getVisibleCount();
        // Example: 7 visible rows preloads 10 items; with no visible count it preloads 10, and the
        // loop also stops at the list size.
        int limit = visibleCount > 0 ? visibleCount + 3 : 10;
        Log.v(NotiListAdapter.class.getSimpleName(), "loadItemsPage: preload: " + limit + ", items: " + list.size());
        for (int i = 0; i < list.size() && i < limit; i++) {
            DBDataItem item = list.get(i);
            AdapterNotifications.preloadPictures(item);
            AdapterNotifications.getPackageIcon(item.getInt("id_package"));
        }

        return list;
    }

    @Override
    public void onItemClick(@NonNull final View v, @NonNull final DBDataItem dbitem, final int pos) {
        super.onItemClick(v, dbitem, pos);
        // The interstitial check runs before either navigation.
        HAdsParent.showInterstitialIfNeeded(activity);
        // With search open, a tap shows the item's menu as a search result.
        if (activity.searchBar.expanded) {
            activity.openItem(dbitem, true);
        } else {
            activity.openPackage(dbitem);
        }
    }

    @Override
    public void onItemSwipedLeft(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        super.onItemSwipedLeft(viewHolder, pos);
        DBDataItem notiItem = adapter.getItem(pos);
        // With no item or no package for it, the row is re-bound with notifyItemChanged so the
        // swiped view is redrawn and no dialog is shown.
        if (notiItem == null) {
            ((RecyclerView.Adapter<?>) adapter).notifyItemChanged(pos);
            return;
        }
        DBDataItem packageItem = NotificationStorage.getPackageById(notiItem.getInt("id_package"));
        if (packageItem == null) {
            ((RecyclerView.Adapter<?>) adapter).notifyItemChanged(pos);
            return;
        }
        // The one-element array is handed to both the positive-button listener and the dismiss
        // listener, so both work on one shared flag that starts false.
        boolean[] confirmed = {false};

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
        builder.setTitle(AppBase.getSettingString(R.string.action_delete_notifications));
        // The message shows the package title, a line break, then the package name in parentheses
        // as small text.
        builder.setMessage(TextUtils.concat(
                packageItem.getStringOrEmpty("title"), "\n",
                SystemUtils.createSmallText("(" + packageItem.getObject("package") + ")")));
        builder.setPositiveButton(AppBase.getSettingString(R.string.yes), new ItemMenuClickListener(this, confirmed, packageItem, notiItem, (byte) 1));
        builder.setNegativeButton(AppBase.getSettingString(R.string.no), null);
        builder.setOnDismissListener(new DialogDismissListener(this, confirmed, pos, (byte) 0));
        builder.create().show();

        // Logged when the dialog is shown, before the user answers.
        com.google.firebase.concurrent.Analytics.logEventParams("swipe_left", new Pair[]{
                new Pair<>("scope", "package"),
                new Pair<>("app", packageItem.getStringOrEmpty("package"))
        });
    }

    @Override
    public void onItemLongClick(@NonNull View v, @NonNull DBDataItem dbItem, int pos) {
        super.onItemLongClick(v, dbItem, pos);
        activity.showPackageOptions(dbItem);
    }

    @Override
    public void onSwipeRefresh() {
        super.onSwipeRefresh();
        // Reloads the main view first, then clears the icon cache and the presenter, if there is
        // one, before queueing a refresh of the stored list.
        activity.reloadMain(true);
        AdapterNotifications.clearCache();
        if (activity.presenter != null) {
            activity.presenter.clear();
        }
        NotificationStorage.enqueueListMainRefresh();
        com.google.firebase.concurrent.Analytics.logEvent("swipe_refresh", "swipe_refresh_".concat(String.valueOf(activity.viewMode)));
    }
}
