/*
 * Handles a dialog button click using the action code fixed at construction. Code 0 confirms
 * through the activity and code 1 passes the activity to TimeUtil.open. Any other code opens the
 * app's store listing, stores the rta_opt_out flag through SystemUtils and sets
 * RateState.optedOut.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.util.TimeUtil;
import net.lormelix.util.RateState;
import net.lormelix.util.SystemUtils;

/**
 * Dialog listener implementation used from {@link AMain}.
 */
public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final AMain main;

    public MainDialogListener(AMain activity, byte action) {
        this.action = action;
        main = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(action) {
            case 0 -> main.onDialogConfirm();
            case 1 -> TimeUtil.open(main);
            default -> { // RATE NOW
                SystemUtils.openStoreListing(main, main.getPackageName());
                SystemUtils.putBoolean2("rta_opt_out", true);
                RateState.optedOut = true;
            }
        }
    }
}
