/*
 * Single-method callback that receives an Activity to act upon.
 */
package net.lormelix.ads;

import android.app.Activity;

public interface ActivityCallback {
    void onActivity(Activity activity);
}
