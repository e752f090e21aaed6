/*
 * Drives reloading of an AppLovin interstitial. After the ad is hidden or fails to display, a
 * reload is requested at once through InterstitialLoadTask, and after a failed load it is retried
 * with growing delays. Every action passes through HAdsParent.runIfCurrentAdSession with weak
 * references to the activity and provider and the session id from construction. After three failed
 * loads in a row the counter resets and HAdsParent.onInterstitialFailedToLoad is reported instead.
 */
package net.lormelix.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.lormelix.standin.AdNetwork;
import net.lormelix.util.Log;

//ad listener for applovin interstitial

public final class ApplovinInterstitialListener implements MaxAdListener {

    /**
     * Package-private so that InterstitialLoadTask can read interstitialRef, and weak so that
     * callbacks keep nothing alive.
     */
    final WeakReference<Activity> activityRef;
    final WeakReference<HAdsApplovin> applovinRef;
    final WeakReference<AdNetwork.Interstitial> interstitialRef;

    final long sessionId;

    private final static int MAX_FAILED_ATTEMPTS = 3;
    private int failedAttempts;

    public ApplovinInterstitialListener(@NonNull Activity activity, @NonNull HAdsApplovin applovin, long sessionId, @NonNull AdNetwork.Interstitial interstitial) {
        this.activityRef = new WeakReference<>(activity);
        this.applovinRef = new WeakReference<>(applovin);
        this.interstitialRef = new WeakReference<>(interstitial);
        this.sessionId = sessionId;
    }

    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
        Log.v("ApplovinInterstitialListener /HAds", "onAdLoaded, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
        // A successful load clears the count, so only consecutive failures can reach the limit.
        failedAttempts = 0;
    }

    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
        Log.e("ApplovinInterstitialListener /HAds", "onAdLoadFailed, id: "+adUnitId+", error: "+error.getMessage()+", attempt: "+failedAttempts);

        failedAttempts++;
        if(failedAttempts < MAX_FAILED_ATTEMPTS) {
            // The delay is 2^min(6, count) seconds: the first failure retries after 2 s and the
            // second after 4 s, while the third brings the count to 3 and stops retrying. The
            // retry is posted to the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // runIfCurrentAdSession is called only when the delay ends, so it sees the session
                // state at that moment rather than when the retry was scheduled.
                ActivityRunnable runnable = new InterstitialLoadTask(this, (byte)2);
                HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
            }, TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, failedAttempts))));
            return;
        }

        Log.e("ApplovinInterstitialListener /HAds", "onAdLoadFailed, id: "+adUnitId+", too many interstital attempts, cancel load");
        failedAttempts = 0;

        ActivityRunnable runnable = HAdsParent::onInterstitialFailedToLoad;
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad , @NonNull MaxError error) {
        Log.v("ApplovinInterstitialListener /HAds", "onAdDisplayFailed, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName()+", error: "+error.getMessage());

        // Type 1 requests a fresh load right away after a failed display.
        ActivityRunnable runnable = new InterstitialLoadTask(this, (byte)1);
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
    }

    @Override
    public void onAdClicked(@NonNull MaxAd ad) {
        Log.v("ApplovinInterstitialListener /HAds", "onAdClicked, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
        com.google.common.util.concurrent.AnalyticsEvents.logAdClick("AppLovin", ad.getNetworkName(), ad.getFormat().getLabel(), ad.getAdUnitId(), ad.getCreativeId());
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
        Log.v("ApplovinInterstitialListener /HAds", "onAdDisplayed, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());
    }

    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
        Log.v("ApplovinInterstitialListener /HAds", "onAdHidden, id: "+ad.getAdUnitId()+", network: "+ad.getNetworkName());

        // Type 0 loads the next interstitial once this one is dismissed.
        ActivityRunnable runnable = new InterstitialLoadTask(this, (byte)0);
        HAdsParent.runIfCurrentAdSession(activityRef, applovinRef, sessionId, runnable);
    }

}
