/*
 * Runs one UI step for AMain, chosen by the action byte given at construction; callers either post
 * it on a handler or hand it to an adapter reload as its completion step. Actions 3 and 5 report a
 * reload's item count only when the matching list view is visible, and both end in onLoadDone, as
 * does any unknown action.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.TimeUtil;

public final class AMainTask2 implements Runnable
{
    public final byte action;
    public final AMain activity;

    public AMainTask2(AMain aMain, byte taskAction)
    {
        action = taskAction;
        activity = aMain;
    }

    @Override
    public final void run()
    {
        final byte action = this.action;
        final AMain activity = this.activity;

        switch(action)
        {
            case 0:
                // The static flag is set before onDataReady, so anything that call triggers
                // already sees the data as ready.
                AMain.dataReady = true;
                activity.onDataReady();
                break;

            case 1:
                AMain.dataReady = false;

                activity.layoutB.setVisibility(View.VISIBLE);
                activity.layoutA.setVisibility(View.GONE);

                final CharSequence cachedText = SettingsUtils.cachedText;
                if(!TextUtils.isEmpty(cachedText))
                    Toast.makeText(activity, cachedText, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                // The activity was finished just before this task was posted, so the new AMain is
                // launched with the application context as the intent's context.
                activity.startActivity(new Intent(AppBase.instance, AMain.class));
                break;

            case 3:
                if(activity.secondaryList.getVisibility() == View.VISIBLE)
                    activity.onItemsLoaded(activity.mainAdapter.items.size(), "loadGridJustReload");
                activity.onLoadDone();
                break;

            case 4:
                // The dialog is skipped when the activity is finishing or destroyed, since the
                // task may run after the activity's state has changed.
                if(!activity.isFinishing() && !activity.isDestroyed())
                    TimeUtil.show(activity, activity.launcher, null);
                break;

            case 5:
                if(activity.swipeRefresh.getVisibility() == View.VISIBLE)
                    activity.onItemsLoaded(activity.pagerAdapter.items.size(), "loadListJustReload");
                activity.onLoadDone();
                break;

            default:
                activity.onLoadDone();
                break;
        }
    }
}
