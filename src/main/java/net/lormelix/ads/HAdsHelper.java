/*
 * Decides whether ads may run, and starts or resumes them for an activity. isAllowed is the gate:
 * a user preference forcing ads wins, and otherwise premium or any subscription blocks them.
 * startAds adds further checks, and if no ad is live for the activity it clears old ads, registers
 * HAdsApplovin as the provider, opens a session and passes its id to the provider.
 */
package net.lormelix.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.concurrent.TimeUnit;

import net.lormelix.billing.BillingParent;
import net.lormelix.notiarch.AMain;
import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

import unnamed.ClickDispatcher;

public abstract class HAdsHelper extends HAdsParent {

    public static boolean isAllowed() {
        if(userForcesAds()) {
            Log.v("HAds", "allowed, user forces");
            return true;
        }

        // Checked only when ads are not forced, so forcing overrides both premium and
        // subscriptions.
        if(BillingParent.isPremium(false)) {
            Log.v("HAds", "not allowed, premium");
            return false;
        }
        if(BillingParent.hasAnySubscription()) {
            Log.v("HAds", "not allowed, has subs");
            return false;
        }

        Log.v("HAds", "allowed, no premium, no subs");
        return true;
    }

    /**
     * Returns null when the activity is finishing; otherwise returns a full-width view 50 dp high
     * that shows a fixed image, with a click listener and a tag.
     */
    public static AppCompatImageView createBannerView(@NonNull Activity activity) {
        if(activity.isFinishing())
            return null;

        AppCompatImageView aiv = new AppCompatImageView(activity);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SystemUtils.dpToPx(activity, 50));
        aiv.setLayoutParams(param);
        aiv.setAdjustViewBounds(true);
        aiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aiv.setImageResource(R.drawable.simweather_320x50);
        aiv.setOnClickListener(new ClickDispatcher(activity, (byte) 12));
        aiv.setTag("banner_net.lormelix.weather");

        return aiv;
    }

    //start initializing ads by adapted provider
    public static void startAds(@NonNull Activity activity) {
        if(activity.isFinishing() || activity.isDestroyed())
            return;

        if(!isAllowed()) {
            Log.v("HAds", "initAds, not allowed, cancel");
            // Also tears down ads that are already running, for example after the user became
            // premium.
            killCurrentAds();
            return;
        }

        long es = AppBase.getAppInstallTime();
        // Example: with an install time of 1,000,000 ms, calls before 1,300,000 ms return early,
        // and a call at exactly 1,300,000 ms passes because the test is strict; an install time of
        // 0 also returns early.
        if(es == 0 || es + TimeUnit.MINUTES.toMillis(5) > System.currentTimeMillis()) { //5min after install
            Log.v("HAds", "initAds, too early");
            return;
        }

        if(!HAdsParent.adIsLive(activity)) {
            Log.v("HAds", "initAds");

            killCurrentAds();

            if(HAdsParent.setupAdsProviders(new Class[]{HAdsApplovin.class})) {
                // The session id is created before initAds so that the provider's listeners can be
                // tied to it.
                long sessionId = startAdsSession(activity);
                adsProvider.initAds(activity, sessionId);
            }
        } else Log.v("HAds", "initAds, ads are live already for this activity, do nothing");
    }

    //resume activity ad stuff, should be called in onResume
    public static void resumeAds(@NonNull AMain activity) {
        if(adsProvider == null)
            return;

        Log.v("HAds", "onResumeActivity");

        // Ads are killed when they are no longer allowed, but onResumeActivity still runs
        // afterwards.
        if(!isAllowed())
            killCurrentAds();

        HAdsParent.onResumeActivity(activity);
    }

}
