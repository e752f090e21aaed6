/*
 * Reports AppLovin banner events back to the shared ad logic. A successful load and a run of
 * failed loads are forwarded as HAdsParent callbacks, and the other events are only logged. Each
 * forwarded action goes through HAdsParent.runIfCurrentAdSession, along with weak references to
 * the activity and provider and the session id captured at construction. A counter of consecutive
 * load failures decides when a failure is reported.
 */
package net.lormelix.ads;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.lang.ref.WeakReference;

import net.lormelix.util.Log;

//ad listener for applovin banner

public final class ApplovinBannerListener implements MaxAdViewAdListener {

    /**
     * Held weakly so that a pending SDK callback does not keep the activity or the provider
     * reachable.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<HAdsApplovin> applovinRef;
    /**
     * Identifies the ad session this listener was created for, and is passed with every forwarded
     * action.
     */
    private final long sessionId;

    /**
     * Number of consecutive failures needed before a failure is reported; with 2, the first
     * failure is only logged.
     */
    private final static int MAX_FAILED_ATTEMPTS = 2;
    private int failedAttempts;

    public ApplovinBannerListener(long sessionId, @NonNull Activity activity, @NonNull HAdsApplovin applovin) {
        this.activityRef = new WeakReference<>(activity);
        this.applovinRef = new WeakReference<>(applovin);
        this.sessionId = sessionId;
    }

    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdLoaded, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
        // Resetting here makes the limit count only failures in a row, so fail, load, fail never
        // reports a failure.
        failedAttempts = 0;
        ActivityRunnable runnable = HAdsParent::onApplovinBannerDisplayed;
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
    }

    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
        Log.e("ApplovinBanerListener /HAds", "onAdLoadFailed, id: "+adUnitId+", error: "+error.getMessage()+", attempt: "+failedAttempts);

        // Trace: the first failure logs attempt 0, the counter becomes 1, and 1 < 2 returns; the
        // second failure logs attempt 1, the counter becomes 2, and the code falls through to
        // report.
        failedAttempts++;
        if(failedAttempts < MAX_FAILED_ATTEMPTS) {
            return;
        }

        Log.e("ApplovinBanerListener /HAds", "onAdLoadFailed, id: "+adUnitId+", too many baner attempts");
        // Reset before reporting so the next run of failures starts again from zero.
        failedAttempts = 0;

        ActivityRunnable runnable = HAdsParent::onBannerFailedToLoad;
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
        Log.e("ApplovinBanerListener /HAds", "onAdDisplayFailed, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName()+", error: "+error.getMessage());
    }

    @Override
    public void onAdClicked(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdClicked, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
        com.google.common.util.concurrent.AnalyticsEvents.logAdClick("AppLovin", ad.getNetworkName(), ad.getFormat().getLabel(), ad.getAdUnitId(), ad.getCreativeId());
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdDisplayed, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
    }

    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdHidden, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
    }

    @Override
    public void onAdExpanded(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdExpanded, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
    }

    @Override
    public void onAdCollapsed(@NonNull MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdCollapsed, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
    }

}
