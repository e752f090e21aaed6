/*
 * Handles a click in a settings confirmation dialog, choosing the work by the action byte given at
 * construction. Every branch shows a loading dialog with the shared wait text and then hands
 * TaskRunner a labelled background task plus a follow-up. Actions 0 and 1 pair a task with a
 * SettingsActionRunnable; action 2 and every other value pair a SettingsDataTask with a
 * PrefsResultConsumer that receives its result.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.util.DialogHelper;
import net.lormelix.util.async.TaskRunner;

public final class SettingsDeleteListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final ASettings.PrefsFragment fragment;

    public SettingsDeleteListener(ASettings.PrefsFragment pf, byte action) {
        this.action = action;
        this.fragment = pf;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        byte action = this.action;
        ASettings.PrefsFragment fragment = this.fragment;
        // The clicked button index is ignored; only the stored action picks the branch.
        switch (action) {
            case 0: {
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                // Action 0 pairs SettingsDataTask code 4 with runnable code 4, while action 1 uses
                // a NotificationStorageTask with code 1 and runnable code 3.
                TaskRunner.executeThenRun("PrefsFragment, del all", new SettingsDataTask(fragment, (byte) 4), new SettingsActionRunnable(fragment, (byte) 4));
                return;
            }
            case 1: {
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.executeThenRun("PrefsFragment, del all pics", new net.lormelix.db.NotificationStorageTask((byte) 1), new SettingsActionRunnable(fragment, (byte) 3));
                return;
            }
            case 2: {
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.executeThenAccept("PrefsFragment, del duplicates", new SettingsDataTask(fragment, (byte) 1), new PrefsResultConsumer(fragment, (byte) 0));
                return;
            }
            // Every action byte other than 0, 1 or 2 lands here and runs the check with consumer
            // code 1.
            default: {
                DialogHelper.showLoading(fragment.getActivity(), ASettings.waitText);
                TaskRunner.executeThenAccept("PrefsFragment, db check", new SettingsDataTask(fragment, (byte) 2), new PrefsResultConsumer(fragment, (byte) 1));
                return;
            }
        }
    }
}
