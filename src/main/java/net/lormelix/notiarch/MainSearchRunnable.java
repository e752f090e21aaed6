/*
 * Carries out one activity task per action byte: reloading lists, ad setup, billing setup with a
 * purchase query, a layout update, a throttled search, or showing a loading state. Action 4 is the
 * search path. It reads and writes the activity fields searchInProgress, lastSearchTime and
 * searchQuery, and it reposts activity.searchRunnable on the shared AMain.handler to retry.
 */
package net.lormelix.notiarch;

import android.os.Handler;
import android.text.TextUtils;

import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.ads.AdsController;
import net.lormelix.billing.BillingParent;
import net.lormelix.billing.BillingSetup;
import net.lormelix.util.Log;

public final class MainSearchRunnable implements Runnable {

    public final byte action;
    public final AMain activity;

    public MainSearchRunnable(AMain activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                activity.loadLists(true, false);
                break;
            case 1:
                AdsController.setupAds(activity);
                break;
            case 2:
                // Billing is not set up for an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    BillingSetup.setUpBilling(activity);
                    BillingParent.queryOwnedPurchases();
                }
                break;
            case 3:
                activity.updateLayout();
                break;
            case 4:
                Log.v("AMain", "searchRunnable: run");
                Log.v("AMain", "performSearch");
                Handler handler = AMain.handler;
                MainSearchRunnable searchRunnable = activity.searchRunnable;
                // Dropping any queued copy first means this path leaves at most one pending retry
                // on the handler.
                handler.removeCallbacks(searchRunnable);
                // When search is not active, nothing more happens and no retry is posted.
                if (activity.isSearchActive()) {
                    // at most one search per second, otherwise retry later
                    if (!activity.searchInProgress && activity.lastSearchTime + 1000L <= System.currentTimeMillis()) {
                        activity.showLoading(1, "performSearch");
                        activity.resetMainList(true);
                        // The flag is set before the reload, so runs that arrive before it is
                        // cleared are deferred.
                        activity.searchInProgress = true;
                        activity.lastSearchTime = System.currentTimeMillis();
                        // The query is read and stored in one step. An empty query loads nothing
                        // and ends the search at once.
                        if (!TextUtils.isEmpty(activity.searchQuery = activity.getSearchQuery())) {
                            // Paging restarts from zero before the adapter reloads, and the
                            // adapter reports back through listLoadedCallback.
                            activity.setPage(0);
                            activity.notiAdapter.reload(activity.listLoadedCallback);
                        } else {
                            activity.searchInProgress = false;
                            activity.resetMainList(false);
                        }
                    } else {
                        Log.v("AMain", "performSearch: " + (activity.searchInProgress ? "search in progress" : "too fast") + ", cancel, schedule next");
                        // Example: after a search at 5000 ms, a run at 5600 ms fails the check
                        // (6000 > 5600) and next tries at 6600 ms.
                        handler.postDelayed(searchRunnable, 1000L);
                    }
                }
                break;
            default:
                Log.v("AMain", "loadingShowRunnable");
                LoadingIndicator loadingIndicator = activity.loadingIndicator;
                // The indicator call is skipped when no indicator exists, but the dimming below
                // still applies.
                if (loadingIndicator != null)
                    loadingIndicator.b();
                // Both list and grid are dimmed to 40% opacity while loading.
                activity.listView.setAlpha(0.4f);
                activity.gridView.setAlpha(0.4f);
                break;
        }
    }
}
