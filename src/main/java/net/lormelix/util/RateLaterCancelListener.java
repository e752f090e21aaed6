package net.lormelix.util;

import android.content.DialogInterface;

/**
 * Treats a cancel as "ask later": the launch count is dropped and the current time is stored as
 * the ask-later date.
 */
public final class RateLaterCancelListener implements DialogInterface.OnCancelListener {

    //user cancel dialog (from tap outside or back key)
    @Override
    public final void onCancel(DialogInterface dialog) {
        SystemUtils.remove2("rta_launch_times");
        SystemUtils.putLong2(System.currentTimeMillis(), "rta_ask_later_date");
    }
}
