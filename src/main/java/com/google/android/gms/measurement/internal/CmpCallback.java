package com.google.android.gms.measurement.internal;

import androidx.core.graphics.ColorUtils;

import com.inmobi.cmp.ChoiceCmpCallback;
import com.inmobi.cmp.model.PingReturn;

import net.lormelix.ads.HAdsParent;
import net.lormelix.cmp.HCmp;
import net.lormelix.cmp.LoadedCallback;
import net.lormelix.util.Log;

/**
 * App class (not part of play-services-measurement). Kind 13: the consent SDK callback that
 * HCmp starts the SDK with: it marks the SDK loaded (and runs the pending loaded callback),
 * follows whether the consent UI shows, and passes the user's answer on as the consent for
 * interest-based ads.
 */
public final class CmpCallback implements ChoiceCmpCallback {
    public final byte kind;

    public CmpCallback(byte kind) {
        this.kind = kind;
    }

    @Override
    public void onCmpLoaded(PingReturn info) {
        Log.v("HCmp", "onCmpLoaded: " + info);
        HCmp.setFullyLoaded();
        LoadedCallback loadedCallback = HCmp.getLoadedCallback();
        if (loadedCallback != null) {
            HCmp.setLoadedCallback(null);
            loadedCallback.onLoaded();
        }
    }

    @Override
    public void onCMPUIStatusChanged(boolean shown) {
        Log.v("HCmp", "onCMPUIStatusChanged, shown: " + shown);
        HCmp.setShowing(shown);
    }

    @Override
    public void onUserConsent(boolean interestBasedAds) {
        Log.v("HCmp", "onUserConsent, interest based ads: " + interestBasedAds);
        HAdsParent.setUserConsentInterestBased(interestBasedAds);
    }

    /**
     * @return the colour as {hue 0-360, saturation 0-1, lightness 0-1}
     */
    public static float[] colorToHsl(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl;
    }
}
