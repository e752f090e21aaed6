package com.vungle.ads.internal.omsdk;

import net.lormelix.notiarch.AppTaskRunner;

/**
 * App lambda group: one Runnable for several deferred app actions; kind selects the action and
 * target holds its owner.
 */
public final class DeferredActionRunnable implements Runnable {
    public final Object target;
    public final byte kind;

    public DeferredActionRunnable(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17:
                // AppBase.onCreate, 3 s after start: schedule the periodic workers
                new AppTaskRunner((byte) 4).get();
                return;
            case 9:
                // ABlacklist: the per-app list has loaded, hide the loading indicator
                ((net.lormelix.notiarch.ABlacklist) target).pbLoading.setVisibility(android.view.View.GONE);
                return;
            case 10:
                // Settings: show a confirmation dialog (after the biometric lock, if it is on)
                ((android.app.Dialog) target).show();
                return;
            default:
                return;
        }
    }
}
