/*
 * Receives AppLovin MAX banner events for one ad session and turns two of them into ModeAdTask
 * work: a successful load asks for the banner to be shown, and repeated load failures ask for the
 * fallback banner. Both tasks go to HAdsParent.runIfCurrentAdSession with the weak activity and
 * provider references and the session number captured at construction. The attempts field is
 * shared by the two load callbacks. Clicks are also sent to Analytics, and the other events are
 * only logged.
 */
package net.lormelix.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.google.firebase.concurrent.Analytics;

import java.lang.ref.WeakReference;

import net.lormelix.util.Log;

//listener for Applovin baner ad
public final class ApplovinBanerListener implements MaxAdViewAdListener {
    /**
     * Held weakly so that a pending banner callback does not keep the activity or the provider
     * reachable; either may already be cleared when an event arrives.
     */
    public final WeakReference activityRef;
    public final WeakReference applovinRef;
    public final long session;
    /**
     * Consecutive load failures since the last success or fallback; starts at zero.
     */
    public int attempts;

    public ApplovinBanerListener(long session, Activity activity, HAdsApplovin applovin) {
        this.activityRef = new WeakReference(activity);
        this.applovinRef = new WeakReference(applovin);
        this.session = session;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdLoaded, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());

        // A success clears the failure count, so only failures in a row lead to the fallback.
        attempts = 0;

        ModeAdTask task = new ModeAdTask(ModeAdTask.APPLOVIN_TASK_SHOW_BANNER);
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, session, task);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.e("ApplovinBanerListener /HAds", "onAdLoadFailed, id: " + adUnitId + ", error: " + error.getMessage() + ", attempt: " + attempts);
        attempts++;

        // Two failures in a row trigger the fallback. The first failure moves attempts from 0 to 1
        // and waits. The second moves it to 2, resets it to 0 and sends
        // APPLOVIN_TASK_BANNER_FALLBACK, so counting starts over.
        if(attempts >= 2) {
            Log.e("ApplovinBanerListener /HAds", "onAdLoadFailed, id: " + adUnitId + ", too many baner attempts");
            attempts = 0;

            ModeAdTask task = new ModeAdTask(ModeAdTask.APPLOVIN_TASK_BANNER_FALLBACK);
            HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, session, task);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.e("ApplovinBanerListener /HAds", "onAdDisplayFailed, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName() + ", error: " + error.getMessage());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdClicked, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());
        Analytics.logAdClick("AppLovin", ad.getNetworkName(), ad.getFormat().getLabel(), ad.getAdUnitId(), ad.getCreativeId());
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdExpanded, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdCollapsed, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdDisplayed, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.v("ApplovinBanerListener /HAds", "onAdHidden, id: " + ad.getAdUnitId() + ", network: " + ad.getNetworkName());
    }
}
