/*
 * Runs one follow-up step on AMain, chosen by actionType, usually after a delay. Steps include
 * marking initialisation done or failed, starting a fresh AMain, ending a grid or list reload, and
 * finishing a backup. Reload steps refresh the empty view only when their view is visible, and
 * always hide the loading indicator. Unknown types only hide the indicator.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.lormelix.util.AppBase;

import net.lormelix.util.Log;

public final class MainDelayedAction implements Runnable {
    public final byte actionType;
    public final AMain activity;

    public MainDelayedAction(AMain activity, byte actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionType) {
            case 0 -> {
                // The static initialized flag is set before onReady, so code reached from onReady
                // already sees it.
                AMain.initialized = true;
                activity.onReady();
            }
            case 1 -> {
                // On failure, the right panel is shown in place of the left one, and any stored
                // Log.lastError is shown as a short toast.
                AMain.initialized = false;
                activity.llRight.setVisibility(View.VISIBLE);
                activity.llLeft.setVisibility(View.GONE);
                CharSequence strError = Log.lastError;
                if (!TextUtils.isEmpty(strError)) {
                    Toast.makeText(activity, strError, Toast.LENGTH_SHORT).show();
                }
            }
            case 2 -> { // restart the activity
                // The Intent is built with AppBase.instance as its context, not with the finishing
                // activity.
                activity.startActivity(new Intent(AppBase.instance, AMain.class));
            }
            case 3 -> { // grid reload
                if (activity.searchList.getVisibility() == View.VISIBLE) {
                    // The empty view gets the presenter's item count, so an empty grid can show
                    // its empty state.
                    activity.updateEmptyView(activity.presenter.items.size(), "loadGridJustReload");
                }
                activity.loadingHide();
            }
            case 4 -> {
                // Backup follow-up is skipped when the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed())
                    net.lormelix.util.TimeUtil.show(activity, activity.resultLauncher, null);
            }
            case 5 -> { // list reload
                if (activity.srlRefresh.getVisibility() == View.VISIBLE) {
                    activity.updateEmptyView(activity.adapter.items.size(), "loadListJustReload");
                }
                activity.loadingHide();
            }
            default -> activity.loadingHide();
        }
    }
}
