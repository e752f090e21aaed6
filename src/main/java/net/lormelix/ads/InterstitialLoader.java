/*
 * Deferred loader that, when run, reads the interstitial from the listener's interstitialRef and
 * asks it to load another ad. Nothing happens if get() returns null. The activity argument itself
 * is not used; every mode loads the same way.
 */
package net.lormelix.ads;

import android.app.Activity;

import net.lormelix.standin.AdNetwork;

public final class InterstitialLoader implements ActivityCallback {
    public final byte mode;
    public final ApplovinInterstitialListener listener;


    public InterstitialLoader(ApplovinInterstitialListener listener, byte mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void onActivity(Activity activity) {
        switch(this.mode) {
            case 0:
                AdNetwork.Interstitial interstitial = listener.interstitialRef.get();
                if(interstitial != null) {
                    interstitial.loadAd();
                }
                break;
            case 1:
                interstitial = listener.interstitialRef.get();
                if(interstitial != null) {
                    interstitial.loadAd();
                }
                break;
            // Modes other than 0 and 1 also catch and discard any Exception that loadAd throws.
            default:
                interstitial = listener.interstitialRef.get();
                if(interstitial != null) {
                    try {
                        interstitial.loadAd();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
