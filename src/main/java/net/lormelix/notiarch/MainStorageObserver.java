/*
 * Reacts on AMain to two kinds of input: an activity result handled in e, and storage-change
 * broadcasts handled in g. e either restarts the activity when the result asks for it, or offers
 * an interstitial ad. g keeps only NOTIFICATION_STORAGE_UPDATED bundles and branches on their
 * "source" value. For each source, it reloads, prunes or clears only the list, grid or main view
 * that the current section shows, and only when the change touches the package that view is
 * filtered to. Grid reloads go through presenter.reload with a MainDelayedAction of type 3, which
 * later hides the loading indicator.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationBarView;

import java.util.Objects;

import net.lormelix.ads.HAdsHelper;
import net.lormelix.ads.HAdsParent;
import net.lormelix.util.Log;
import net.lormelix.util.ResultCallback;


public final class MainStorageObserver implements androidx.lifecycle.Observer<Object>, NavigationBarView.OnItemSelectedListener, ResultCallback {
    public final AMain activity;

    public MainStorageObserver(AMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Bundle data, Object sender) {
        AMain activity = this.activity;

        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) sender;
        // A restart happens only when a() on the sender equals RESULT_OK and the returned bundle
        // carries recreate=true. Any other outcome falls through to the ad check.
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getBoolean("recreate", false)) {
            activity.finish();
            // The activity finishes now, and 150 ms later MainDelayedAction type 2 starts a new
            // AMain.
            AMain.MAIN_HANDLER.postDelayed(new MainDelayedAction(activity, (byte) 2), 150L);
        } else if (HAdsHelper.isAllowed()) {
            HAdsParent.showInterstitialIfNeeded(activity);
        }
    }

    @Override
    public final void onChanged(Object sender) {
        Bundle data = (Bundle) sender;
        AMain activity = this.activity;
        if (data == null) return;

        Log.v("AMain", "storageChangeObserver, currentSection: " + activity.viewMode);
        Log.dumpBundle("AMain", data);

        // Bundles with any other action, or with no action, are logged and then ignored.
        if (!"NOTIFICATION_STORAGE_UPDATED".equals(data.getString("action")))
            return;

        String source = data.getString("source");
        // Missing keys default to 0. A lastId of 0 is treated below as "no single item", so
        // nothing is removed one by one.
        int packageId = data.getInt("packageId", 0);
        long lastId = data.getLong("lastId", 0L);

        // Objects.toString turns a null source into the text "null", which matches no case. This
        // avoids the NullPointerException that a switch on a null String would throw.
        switch (Objects.toString(source)) {
            case "add" -> { // added a single notification
                // A single insert reloads the list only when section 2 shows the package that
                // received it.
                if (activity.viewMode == 2 && activity.isShowingPackage(packageId)) {
                    activity.reloadList();
                }
            }
            case "addPicture" -> { // added a picture
                // A packageIdFilter of 0 accepts every package. Otherwise only pictures from the
                // filtered package trigger a grid reload.
                if (activity.viewMode == 4
                        && (activity.gridHelper.selectedPackageId == 0 || activity.gridHelper.selectedPackageId == packageId)) {
                    if (activity.presenter != null) activity.presenter.reload(new MainDelayedAction(activity, (byte) 3));
                }
            }
            case "mainListCacheUpdated" -> { // updated MAIN list cache
                if (activity.viewMode == 1) activity.reloadList();
            }
            case "removeNotificationImg" -> { // removed a single notification picture
                // The cases below switch on RecordBase.ordinal of the section, not on the raw
                // section number that the cases above compare against.
                switch (activity.viewMode - 1) {
                    case 0 -> {
                        activity.reloadMain(true);
                        // The int cast assumes the stored id fits in an int.
                        if (lastId != 0) activity.removePicture((int) lastId);
                    }
                    case 1 -> {
                        if (activity.isShowingPackage(packageId) && lastId != 0) activity.removePicture((int) lastId);
                    }
                    case 2 -> {
                        if (lastId != 0) activity.removePicture((int) lastId);
                    }
                    case 3 -> {
                        if ((activity.gridHelper.selectedPackageId == 0 || activity.gridHelper.selectedPackageId == packageId) && lastId != 0) {
                            activity.removePicture((int) lastId);
                        }
                    }
                }
            }
            case "removeNotificationsImgsByPackageId" -> { // removed notification pictures by package id
                // All three adapter caches are cleared before reloading, whatever section is
                // showing.
                AdapterNotifications.clearCache();
                GridAdapter.clearCache();
                GalleryAdapter.clearCache();

                switch (activity.viewMode - 1) {
                    case 0 -> activity.reloadMain(true);
                    case 1 -> {
                        if (activity.isShowingPackage(packageId)) {
                            activity.reloadList();
                        }
                    }
                    case 2 -> activity.reloadList();
                    case 3 -> {
                        if (activity.gridHelper.selectedPackageId == 0 || activity.gridHelper.selectedPackageId == packageId) {
                            if (activity.presenter != null) activity.presenter.reload(new MainDelayedAction(activity, (byte) 3));
                        }
                    }
                }
            }
            case "remove" -> { // removed a single notification
                if (lastId != 0) {
                    if (activity.viewMode == 1) activity.reloadMain(true);
                    // The item is removed from the list in every section. The main view is
                    // reloaded first only when currentSection is 1.
                    activity.removeListItem((int) lastId);
                }
            }
            case "removeNotificationsByPackageId" -> { // removed notifications by package id
                switch (activity.viewMode - 1) {
                    case 0 -> {
                        activity.reloadMain(true);
                        if (lastId != 0) activity.removeListItem((int) lastId);
                    }
                    case 1 -> {
                        if (activity.isShowingPackage(packageId) && activity.adapter != null) {
                            activity.adapter.clearItems();
                            activity.updateEmptyView(0, "removeNotificationsByPackageId");
                        }
                    }
                    case 2 -> activity.reloadList();
                    case 3 -> {
                        if (activity.isShowingPackage(packageId)) {
                            // The filter is reset to 0 (all packages) before the pictures reload,
                            // because the filtered package has just lost its notifications.
                            activity.gridHelper.selectedPackageId = 0;
                            activity.reloadPictures();
                        }
                    }
                }
            }
            case "cleanByLimits", "cleanAll" -> { // storage cleaned
                switch (activity.viewMode - 1) {
                    case 0 -> activity.reloadMain(true);
                    case 1, 2 -> {
                        // After a bulk clean, the package list is cleared and then loaded again
                        // from scratch.
                        activity.clearPackages();
                        activity.loadPackages(true, true);
                    }
                    case 3 -> {
                        if (activity.presenter != null) activity.presenter.reload(new MainDelayedAction(activity, (byte) 3));
                    }
                }
            }
        }

        Log.v("AMain", "storageChangeObserver, end");
    }

    /**
     * Bottom navigation: "Notifications" shows the list (or scrolls it to the top), "Pictures"
     * the grid (or scrolls it to the top).
     */
    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        AMain mainActivity = this.activity;
        int itemId = item.getItemId();
        if (itemId == R.id.nav_notifications) {
            com.google.firebase.concurrent.Analytics.logEvent("nav_bottom", "nav_bottom_list");
            if (mainActivity.viewMode == 4) {
                mainActivity.showList();
                return true;
            }
            if (mainActivity.list.canScrollVertically(-1))
                mainActivity.list.smoothScrollToPosition(0);
            return true;
        } else if (itemId == R.id.nav_grid) {
            com.google.firebase.concurrent.Analytics.logEvent("nav_bottom", "nav_bottom_grid");
            if (mainActivity.viewMode == 4) {
                if (mainActivity.searchList.canScrollVertically(-1))
                    mainActivity.searchList.smoothScrollToPosition(0);
                return true;
            }
            mainActivity.showGrid();
            return true;
        }
        return false;
    }
}
