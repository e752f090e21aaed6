/*
 * Confirmation-dialog handler for slow or destructive settings actions. Each action shows the
 * loading dialog, then starts a background job on TaskRunner and names its follow-up. Action 0
 * (tagged del all) runs PrefsSupplier mode 4 and then PrefsActionRunnable 4, and action 1 runs
 * DatabaseTask mode 1 and then PrefsActionRunnable 3. Action 2 passes the PrefsSupplier mode 1
 * result to PrefsConsumer 0, and any other value passes the mode 2 result to PrefsConsumer 1. The
 * which index is ignored, so every click this listener receives starts its job.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.db.DatabaseTask;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.async.TaskRunner;

public final class PrefsDialogClickListener implements DialogInterface.OnClickListener {

    public final byte action;
    public final ASettings.PrefsFragment fragment;

    public PrefsDialogClickListener(ASettings.PrefsFragment fragment, byte action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.ensureAsyncResultThen("PrefsFragment, del all", new PrefsSupplier(fragment, (byte) 4), new PrefsActionRunnable(fragment, (byte) 4));
                break;
            case 1:
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.ensureAsyncResultThen("PrefsFragment, del all pics", new DatabaseTask((byte) 1), new PrefsActionRunnable(fragment, (byte) 3));
                break;
            case 2:
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.ensureAsyncResultConsume("PrefsFragment, del duplicates", new PrefsSupplier(fragment, (byte) 1), new PrefsConsumer(fragment, (byte) 0));
                break;
            default:
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.ensureAsyncResultConsume("PrefsFragment, db check", new PrefsSupplier(fragment, (byte) 2), new PrefsConsumer(fragment, (byte) 1));
                break;
        }
    }
}
