/*
 * Handles a dialog button press on AMain according to actionType: confirm, restore defaults, or
 * send the user to the store listing and stop future rating prompts. The pressed button's index is
 * ignored.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.util.Backend;
import net.lormelix.util.DataConverter;
import net.lormelix.util.Prefs;
import net.lormelix.util.RateReminder;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final byte actionType;
    public final AMain activity;

    public MainDialogClickListener(AMain activity, byte actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (actionType) {
            case 0 -> activity.onConfirm();
            case 1 -> Backend.restoreDefault(activity);
            default -> { // open the store page and stop asking for a rating
                DataConverter.openAppInStore(activity, activity.getPackageName());
                // The opt-out is saved to Prefs for later launches and also set on
                // RateReminder.optedOut, so the reminder stops in the current session too.
                Prefs.putBoolean("rta_opt_out", true);
                RateReminder.optedOut = true;
            }
        }
    }
}
