/*
 * Runs one of three actions when a dialog button is clicked, choosing by the mode byte fixed at
 * construction. The index of the clicked button is never read.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.util.ExternalReviewController;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtil;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final byte mode;
    public final AMain activity;

    public DialogClickListener2(AMain activity, byte mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // Mode 0 hands the click to the activity's own confirm handler.
            case 0: {
                AMain aMain = activity;
                aMain.handleDialogConfirm();
                break;
            }
            case 1: {
                AMain aMain = activity;
                TimeUtil.open(aMain);
                break;
            }
            // Every mode other than 0 and 1 opens this app's store listing. It then sets the
            // "rta_opt_out" setting and the static ExternalReviewController flag, so the stored
            // value and the in-memory value agree.
            default: {
                AMain aMain = activity;
                SystemUtils.openStoreListing(aMain, aMain.getPackageName());
                SettingsUtils.putBoolean2("rta_opt_out", true);
                ExternalReviewController.optedOut = true;
            }
        }
    }
}
