/*
 * Restarts loading of the interstitial held by an ApplovinInterstitialListener, run as an
 * ActivityRunnable, with the type byte naming what triggered it.
 */
package net.lormelix.ads;

import android.app.Activity;

import androidx.annotation.NonNull;

import net.lormelix.standin.AdNetwork;

public final class InterstitialLoadTask implements ActivityRunnable {

    /**
     * 0 means after the ad was hidden, 1 after a display failure, and any other value after a load
     * failure (the listener passes 2).
     */
    private final byte type;
    private final ApplovinInterstitialListener listener;

    public InterstitialLoadTask(ApplovinInterstitialListener listener, byte type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void runWithActivity(@NonNull Activity activity) {
        switch(type) {
            case 0: //run load interstitial after ads display
                // The reference may have been cleared once the ad object was collected, and then
                // nothing is loaded.
                AdNetwork.Interstitial interstitialAd = listener.interstitialRef.get();
                if(interstitialAd != null)
                    interstitialAd.loadAd();
                break;
            case 1: //run on ads display failed
                interstitialAd = listener.interstitialRef.get();
                if(interstitialAd != null)
                    interstitialAd.loadAd();
                break;
            // Only this path catches exceptions from loadAd, so an error thrown during a retry is
            // dropped instead of propagating.
            default: //run on load failed
                interstitialAd = listener.interstitialRef.get();
                if(interstitialAd != null) {
                    try {
                        interstitialAd.loadAd();
                    } catch (Exception ignored) {}
                }
                break;
        }
    }
}
