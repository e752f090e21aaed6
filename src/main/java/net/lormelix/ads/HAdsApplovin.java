package net.lormelix.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.lormelix.notiarch.R;
import net.lormelix.standin.AdNetwork;
import net.lormelix.util.Log;
import net.lormelix.util.ads.HAdsProvider;

/**
 * AppLovin MAX provider: one banner and one interstitial per ad session. The ads are asked from
 * the ad network (the {@link AdNetwork} stand-in in this build); its answers reach the
 * listeners, which act only while their session is the current one. The banner, or the app's own
 * banner after it failed, is put into the activity's view R.id.adContainer (or at the bottom of
 * the content view when the layout has none).
 */
public class HAdsApplovin extends HAdsProvider {
    private static final String TAG = "HAdsApplovin";
    /**
     * Ad unit ids of the app's AppLovin account; not part of the source.
     */
    private static final String BANNER_AD_UNIT_ID = "YOUR_APPLOVIN_BANNER_ID";
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_APPLOVIN_INTERSTITIAL_ID";

    private AdNetwork.Banner banner;
    private AdNetwork.Interstitial interstitial;
    private View bannerFallback;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean isImplemented() {
        return true;
    }

    @Override
    public void initAds(Activity activity, long sessionId) {
        Log.v(TAG, "initAds, session: " + sessionId);
        banner = new AdNetwork.Banner(BANNER_AD_UNIT_ID, activity);
        banner.setListener(new ApplovinBannerListener(sessionId, activity, this));
        banner.loadAd();

        interstitial = new AdNetwork.Interstitial(INTERSTITIAL_AD_UNIT_ID, activity);
        interstitial.setListener(new ApplovinInterstitialListener(activity, this, sessionId, interstitial));
        interstitial.loadAd();
    }

    @Override
    public void showBaner(Activity activity) {
        Log.v(TAG, "showBaner");
        if(banner != null)
            putInContainer(activity, banner.getView());
    }

    @Override
    public void showBanerFallback(Activity activity) {
        Log.v(TAG, "showBanerFallback");
        removeFromParent(bannerFallback);
        bannerFallback = HAdsHelper.createBannerView(activity);
        if(bannerFallback != null)
            putInContainer(activity, bannerFallback);
    }

    @Override
    public void killBaner(Activity activity) {
        Log.v(TAG, "killBaner");
        if(banner != null) {
            banner.destroy();
            removeFromParent(banner.getView());
            banner = null;
        }
        removeFromParent(bannerFallback);
        bannerFallback = null;
    }

    @Override
    public void showInterstitial(Activity activity) {
        if(interstitial != null && interstitial.isReady()) {
            Log.v(TAG, "showInterstitial");
            interstitial.showAd(activity);
        } else
            Log.v(TAG, "showInterstitial, not ready");
    }

    @Override
    public void killInterstitial(Activity activity) {
        Log.v(TAG, "killInterstitial");
        if(interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    private static void putInContainer(Activity activity, View view) {
        removeFromParent(view);
        ViewGroup container = activity.findViewById(R.id.adContainer);
        if(container != null) {
            container.removeAllViews();
            container.addView(view);
            container.setVisibility(View.VISIBLE);
        } else {
            FrameLayout content = activity.findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            content.addView(view, params);
        }
    }

    private static void removeFromParent(View view) {
        if(view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
