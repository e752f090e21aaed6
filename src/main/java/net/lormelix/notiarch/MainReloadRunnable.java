/*
 * Runs one of several UI steps on the main activity, chosen by the action byte fixed at
 * construction, so one class can be posted as many distinct Runnables. Actions 0 and 1 set and
 * clear the shared static AMain.busy flag around a layout update. Action 1 also swaps the progress
 * view for the content view.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;
import net.lormelix.util.SystemUtils;

public final class MainReloadRunnable implements Runnable {
    public final byte action;
    public final AMain activity;

    public MainReloadRunnable(AMain activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                AMain.busy = true;
                activity.updateLayout();
                break;
            case 1:
                AMain.busy = false;
                activity.contentView.setVisibility(View.VISIBLE);
                activity.progressView.setVisibility(View.GONE);
                CharSequence cachedText = SystemUtils.pendingMessage;
                // TextUtils.isEmpty covers both null and empty, so neither shows a toast.
                if (!TextUtils.isEmpty(cachedText))
                    Toast.makeText(activity, cachedText, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                activity.startActivity(new Intent(AppBase.instance, AMain.class));
                break;
            case 3:
                // The reload indicator is shown only while the grid is visible, but hideLoading
                // runs in either case, right after it.
                if (activity.gridView.getVisibility() == View.VISIBLE)
                    activity.showLoading(activity.gridAdapter.items.size(), "loadGridJustReload");
                activity.hideLoading();
                break;
            case 4:
                // Setup is skipped once the activity is finishing or destroyed, so it never
                // touches a dying activity's views.
                if (!activity.isFinishing() && !activity.isDestroyed())
                    AppUtils.setup(activity, activity.rootView, null);
                break;
            case 5:
                // Same pattern as action 3, keyed on the list layout and the notification
                // adapter's item count.
                if (activity.listLayout.getVisibility() == View.VISIBLE)
                    activity.showLoading(activity.notiAdapter.items.size(), "loadListJustReload");
                activity.hideLoading();
                break;
            default:
                // Any unlisted action, negative bytes included, only hides loading.
                activity.hideLoading();
        }
    }
}
