package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

import net.lormelix.ads.HAdsParent;
import net.lormelix.notiarch.AppTaskRunner;
import net.lormelix.notiarch.SharedState;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.HSettings;
import net.lormelix.util.async.TaskRunner;

/**
 * App runnables posted on the main thread, chosen by kind:
 * 4 - 500 ms after the Settings switch ads_interest_based changed: applies it as the consent for
 * interest-based ads (HAdsParent.setUserConsentInterestBased: provider and analytics consent);
 * 8 - debounced main-list refresh (NotificationStorage.listRefreshTask): AppTaskRunner(1) on the pool;
 * 9 - done callback of a long storage job: hides the wait dialog;
 * 10 - SharedState.scheduler: moves the pending storage updates from SharedState.sparseCache into
 * SharedState.notifications, one Bundle at a time.
 */
public final class MainThreadRunnable implements Runnable {
    public final byte kind;

    public MainThreadRunnable(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                HAdsParent.setUserConsentInterestBased(HSettings.getBoolean("ads_interest_based", false));
                break;
            case 8:
                TaskRunner.ensureAsyncResult("NotificationStorage, runnableListMainRefresh", new AppTaskRunner((byte) 1));
                break;
            case 9:
                DialogHelper.dismissLoading();
                break;
            case 10: {
                ArrayList<Bundle> updates = new ArrayList<>();
                SparseArray cache = SharedState.sparseCache;
                synchronized (cache) {
                    for (int i = 0; i < cache.size(); i++)
                        updates.add((Bundle) cache.valueAt(i));
                    cache.clear();
                }
                for (Bundle update : updates)
                    SharedState.notifications.setValue(update);
                break;
            }
        }
    }
}
