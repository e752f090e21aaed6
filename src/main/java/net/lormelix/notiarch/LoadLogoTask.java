/*
 * Fetches the selected package's icon from the activity's adapter in the background and afterwards
 * sets it as the toolbar logo.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

/**
 * Loads package icon and sets it as AMain toolbar logo.
 */
public final class LoadLogoTask extends TaskRunner.BackgroundTask<Bitmap> {
    private final AMain activity;

    public LoadLogoTask(AMain activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap call() {
        return activity.notificationAdapter.getPackageIcon(activity.selectedPackageId);
    }

    @Override
    public void onPost(Bitmap result) {
        // The task can end after the activity has closed, so the logo is set only while the
        // toolbar exists and the activity is not finishing.
        if(activity.toolbar != null && !activity.isFinishing()) {
            activity.toolbar.setLogo(new BitmapDrawable(activity.getResources(), result));
            Log.v("AMain", "bounds: " + activity.toolbar.getLogo().getBounds());
        }
    }
}
