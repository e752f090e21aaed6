/*
 * Runs one of several main-screen steps on AMain's handler, chosen by actionType: dimming the list
 * and grid while loading, reloading packages, starting ads, setting up billing, signalling
 * readiness, or running a throttled search. All state it reads or changes lives on the AMain
 * instance it holds. The search branch removes activity.searchRunnable before it may post that
 * runnable again, so at most one delayed search is queued at a time.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;

import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.ads.HAdsHelper;
import net.lormelix.billing.BillingSetup;
import net.lormelix.billing.BillingParent;
import net.lormelix.util.Log;

public final class MainActionRunnable implements Runnable {
    public final byte actionType;
    public final AMain activity;

    public MainActionRunnable(AMain activity, byte actionType) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionType) {
            case 0 -> { // show loading state
                Log.v("AMain", "loadingShowRunnable");
                LoadingIndicator indicator = activity.pbLoading;
                if (indicator != null) {
                    indicator.setVisibility(android.view.View.VISIBLE);
                }
                // Both views drop to 40% opacity while loading, so they stay visible but dimmed.
                activity.list.setAlpha(0.4F);
                activity.searchList.setAlpha(0.4F);
            }
            case 1 -> activity.loadPackages(true, false);
            case 2 -> HAdsHelper.startAds(activity);
            case 3 -> {
                // The runnable can fire after the screen has begun closing, so billing setup is
                // skipped once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    BillingSetup.setUpBilling(activity);
                    BillingParent.queryOwnedPurchases();
                }
            }
            case 4 -> activity.onReady();
            // Every actionType other than 0 to 4 lands here and runs the search.
            default -> { // search
                Log.v("AMain", "searchRunnable: run");
                Log.v("AMain", "performSearch");
                MainActionRunnable searchRunnable = activity.refreshAction;
                // Removing any queued copy first means the repost below never stacks a second
                // pending search.
                AMain.MAIN_HANDLER.removeCallbacks(searchRunnable);
                if (activity.isSearchActive()) {
                    // at most one search per second, and never while one is running
                    if (!activity.isSearching && activity.lastSearchTime + 1000L <= System.currentTimeMillis()) {
                        activity.updateEmptyView(1, "performSearch");
                        activity.reloadMain(true);
                        // While searchInProgress stays true, each later run only reschedules
                        // itself one second ahead.
                        activity.isSearching = true;
                        activity.lastSearchTime = System.currentTimeMillis();
                        activity.query = activity.getSearchQuery();
                        // An empty query still reloads the main view and resets the timestamp, but
                        // it starts no adapter search.
                        if (!TextUtils.isEmpty(activity.query)) {
                            activity.setListPosition(0);
                            activity.adapter.reload(activity.searchCallback);
                        } else {
                            activity.isSearching = false;
                            activity.loadingHide();
                        }
                    } else {
                        Log.v("AMain", "performSearch: "
                                + (activity.isSearching ? "search in progress" : "too fast")
                                + ", cancel, schedule next");
                        // For example, with lastSearchTime at 10,000 and the clock at 10,500, the
                        // check 11,000 <= 10,500 fails, so the search is retried one second later
                        // rather than dropped.
                        AMain.MAIN_HANDLER.postDelayed(searchRunnable, 1000L);
                    }
                }
            }
        }
    }
}
