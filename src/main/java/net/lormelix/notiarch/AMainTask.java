/*
 * Runs one of several deferred actions on an AMain activity, chosen by taskId: dimming the screen
 * behind a loading indicator, refreshing, requesting ad consent, setting up billing, showing an
 * interstitial, or running a search. The search path shares the static AMain handler and the
 * activity's searchRunnable, searchInProgress and lastSearchTime fields, and reschedules itself
 * through that handler when it is throttled.
 */
package net.lormelix.notiarch;

import android.os.Handler;
import android.text.TextUtils;

import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.ads.AdsConsent;
import net.lormelix.billing.BillingHelper;
import net.lormelix.billing.BillingParent;
import net.lormelix.util.Log;

public final class AMainTask implements Runnable {
    public final AMain activity;
    public final byte taskId;

    public AMainTask(AMain activity, byte taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    // Runs one of the activity's deferred tasks, selected by taskId.
    @Override
    public final void run() {
        // Values 0 to 4 pick a fixed action; any other taskId falls through to the search path.
        switch (taskId) {
            case 0 -> {
                Log.v("AMain", "loadingShowRunnable");
                LoadingIndicator loadingIndicator = activity.loadingIndicator;
                if (loadingIndicator != null) {
                    loadingIndicator.b();
                }
                // Content and controls drop to 40% opacity while the loading indicator shows.
                activity.contentView.setAlpha(0.4F);
                activity.controlsView.setAlpha(0.4F);
            }
            case 1 -> activity.refresh(true, false);
            case 2 -> AdsConsent.requestConsentEtc(activity);
            case 3 -> {
                // Billing setup is skipped when the activity is finishing or already destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    BillingHelper.setup(activity);
                    BillingParent.queryOwnedPurchases();
                }
            }
            case 4 -> activity.showInterstitialAfter();
            default -> {
                Log.v("AMain", "searchRunnable: run");
                Log.v("AMain", "performSearch");
                Handler handler = AMain.handler;
                AMainTask searchRunnable = activity.searchRunnable;
                // A pending copy is cleared first, so only one search stays queued at a time.
                handler.removeCallbacks(searchRunnable);
                if (activity.isSearchEnabled()) {
                    // At most one search per second; otherwise retry later.
                    if (!activity.searchInProgress && activity.lastSearchTime + 1000L <= System.currentTimeMillis()) {
                        activity.setState(1, "performSearch");
                        activity.showLoading(true);
                        activity.searchInProgress = true;
                        // The timestamp is set when a search starts; with lastSearchTime 10000, a
                        // run at 10999 is rejected and retried 1000 ms later.
                        activity.lastSearchTime = System.currentTimeMillis();
                        // The query is saved on the activity; when it is empty, the in-progress
                        // flag and spinner are reset so later searches are not blocked.
                        if (!TextUtils.isEmpty(activity.searchQuery = activity.getSearchQuery())) {
                            // A new search always begins on the first page.
                            activity.setPage(0);
                            activity.listModel.load(activity.loadCallback);
                        } else {
                            activity.searchInProgress = false;
                            activity.showLoading(false);
                        }
                    } else {
                        Log.v("AMain",
                                new StringBuilder("performSearch: ").append(activity.searchInProgress ? "search in progress" : "too fast")
                                .append(", cancel, schedule next").toString());
                        // The delay equals the throttle window, so the retry is stopped again only
                        // if a search is still running.
                        handler.postDelayed(searchRunnable, 1000L);
                    }
                }
            }
        }
    }
}
