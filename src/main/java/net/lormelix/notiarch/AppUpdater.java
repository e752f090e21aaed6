package net.lormelix.notiarch;

import android.app.Activity;

import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

/**
 * Update of a debuggable build, started from the version line in Settings: opens the app's store
 * listing.
 */
public final class AppUpdater {

    public static void startUpdate(Activity activity, int requestCode) {
        Log.v("AppUpdater", "startUpdate, request: " + requestCode);
        if (activity != null && !activity.isFinishing())
            SystemUtils.openStoreListing(activity, activity.getPackageName());
    }
}
