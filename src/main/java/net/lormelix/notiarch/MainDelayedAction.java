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
import net.lormelix.util.Backend;
import net.lormelix.util.Prefs;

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
                // Prefs.lastError is shown as a short toast.
                AMain.initialized = false;
                activity.rightPanel.setVisibility(View.VISIBLE);
                activity.leftPanel.setVisibility(View.GONE);
                CharSequence strError = Prefs.lastError;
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
                if (activity.gridView.getVisibility() == View.VISIBLE) {
                    // The empty view gets the presenter's item count, so an empty grid can show
                    // its empty state.
                    activity.updateEmptyView(activity.presenter.items.size(), "loadGridJustReload");
                }
                activity.loadingHide();
            }
            case 4 -> {
                // Backup follow-up is skipped when the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed())
                    Backend.afterBackup(activity, activity.backupRequest, null);
            }
            case 5 -> { // list reload
                if (activity.listLayout.getVisibility() == View.VISIBLE) {
                    activity.updateEmptyView(activity.adapter.items.size(), "loadListJustReload");
                }
                activity.loadingHide();
            }
            default -> activity.loadingHide();
        }
    }
}
