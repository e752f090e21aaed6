/*
 * Runs on the main thread after a settings maintenance job: closes the loading dialog, then, only
 * while the settings screen is still open, shows the result as a toast and reruns the fragment's
 * updaters.
 */
package com.vungle.ads.internal.session;

import android.widget.Toast;

import net.lormelix.notiarch.ASettings;
import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

/**
 * Reports a settings maintenance result (app lambda group, posted by PrefsResultConsumer): kind 5
 * the number of removed duplicates (Long), kind 6 the database check result (Boolean).
 */
public final class MaintenanceResultRunnable implements Runnable {
    public final byte kind;
    public final ASettings.PrefsFragment fragment;
    public final Object value;

    public MaintenanceResultRunnable(ASettings.PrefsFragment fragment, Object value, byte kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public final void run() {
        // The dialog is closed before the activity check, so it also goes away when the screen has
        // already finished.
        DialogHelper.dismissLoading();
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;
        // Any kind other than 5 takes the database check branch.
        if (kind == 5) {
            Toast.makeText(AppBase.instance, AppBase.getLocalizedString(R.string.duplicates_removed) + ": " + value, Toast.LENGTH_LONG).show();
            fragment.sizeUpdater.run();
        } else {
            // A null or non-Boolean value counts as a failed check.
            Toast.makeText(AppBase.instance, Boolean.TRUE.equals(value) ? R.string.database_ok : R.string.database_check_failed, Toast.LENGTH_LONG).show();
            fragment.dbCheckUpdater.run();
            fragment.sizeUpdater.run();
        }
    }
}
