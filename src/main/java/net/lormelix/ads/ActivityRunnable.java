/*
 * Callback type for actions that need an Activity in order to run.
 */
package net.lormelix.ads;

import android.app.Activity;

//interface to run actions on activity
public interface ActivityRunnable {
    void runWithActivity(Activity activity);
}
