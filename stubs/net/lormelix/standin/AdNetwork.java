/*
 * STAND-IN (stubs/): takes the place of the AppLovin MAX ad network for this build.
 * The SDK (com.applovin:applovin-sdk 13.1.0) is on the class path, but it can't run here: the app
 * has no SDK key, so the SDK's MaxAdView / MaxInterstitialAd fail when they are built
 * (NullPointerException inside the SDK), and starting the SDK would call AppLovin's servers.
 * This stand-in never reaches any host: every ad load is answered as failed (no network)
 * through the SDK's own listener interfaces, so the app's own fallback is what shows.
 */
package net.lormelix.standin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

public final class AdNetwork {
    /** A banner loads again after this time, as the network's auto refresh does. */
    public static final long BANNER_REFRESH_MS = 15000;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AdNetwork() {
    }

    /** A banner slot: an empty view that never gets an ad. */
    public static final class Banner {
        private final String adUnitId;
        private final FrameLayout view;
        private MaxAdViewAdListener listener;
        private boolean autoRefresh = true;
        private boolean destroyed;
        private final Runnable answer = this::answerLoad;

        public Banner(String adUnitId, Context context) {
            this.adUnitId = adUnitId;
            this.view = new FrameLayout(context);
        }

        public void setListener(MaxAdViewAdListener listener) {
            this.listener = listener;
        }

        public void loadAd() {
            handler.removeCallbacks(answer);
            handler.post(answer);
        }

        private void answerLoad() {
            if (destroyed)
                return;
            if (listener != null)
                listener.onAdLoadFailed(adUnitId, new NoNetwork());
            if (autoRefresh && !destroyed)
                handler.postDelayed(answer, BANNER_REFRESH_MS);
        }

        public void stopAutoRefresh() {
            autoRefresh = false;
            handler.removeCallbacks(answer);
        }

        public View getView() {
            return view;
        }

        public void destroy() {
            destroyed = true;
            handler.removeCallbacks(answer);
        }
    }

    /** An interstitial that is never ready. */
    public static final class Interstitial {
        private final String adUnitId;
        private MaxAdListener listener;
        private boolean destroyed;

        public Interstitial(String adUnitId, Activity activity) {
            this.adUnitId = adUnitId;
        }

        public void setListener(MaxAdListener listener) {
            this.listener = listener;
        }

        public void loadAd() {
            handler.post(() -> {
                if (!destroyed && listener != null)
                    listener.onAdLoadFailed(adUnitId, new NoNetwork());
            });
        }

        public boolean isReady() {
            return false;
        }

        public void showAd(Activity activity) {
        }

        public void destroy() {
            destroyed = true;
        }
    }

    /** The answer to every load: the network can't be reached. */
    public static final class NoNetwork implements MaxError {
        @Override
        public int getCode() {
            return MaxErrorCode.NO_NETWORK;
        }

        @Override
        public String getMessage() {
            return "ad network can't be reached (stand-in)";
        }

        @Override
        public int getMediatedNetworkErrorCode() {
            return 0;
        }

        @Override
        public String getMediatedNetworkErrorMessage() {
            return "";
        }

        @Override
        public MaxAdWaterfallInfo getWaterfall() {
            return null;
        }

        @Override
        public long getRequestLatencyMillis() {
            return 0;
        }

        @Override
        public String getAdLoadFailureInfo() {
            return getMessage();
        }
    }
}
