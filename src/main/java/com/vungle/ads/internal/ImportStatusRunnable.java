package com.vungle.ads.internal;

import android.widget.Toast;

import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

/**
 * Import reporter (app lambda group, posted by DbTransferTask): kind 7 shows the import progress
 * (title, progress text) in the loading dialog, kind 6 closes it and reports the result
 * (activity, Boolean).
 */
public final class ImportStatusRunnable implements Runnable {
    public final byte kind;
    public final Object first;
    public final Object second;

    public ImportStatusRunnable(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (kind == 7) {
            DialogHelper.setLoadingMessage(first + "\n" + second);
            return;
        }
        DialogHelper.dismissLoading();
        boolean ok = Boolean.TRUE.equals(second);
        // New rows reach the main list through the same refresh other storage changes use.
        if (ok)
            NotificationStorage.enqueueListMainRefresh();
        Toast.makeText(AppBase.instance, ok ? R.string.import_done : R.string.import_failed, Toast.LENGTH_LONG).show();
    }
}
