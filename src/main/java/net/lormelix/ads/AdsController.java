package net.lormelix.ads;

import android.app.Activity;

import net.lormelix.billing.BillingParent;
import net.lormelix.notiarch.AMain;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

//public controller class for ads stuff, manages initialization and app activity events
public abstract class AdsController extends HAdsParent {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Ads are allowed when the user forces them, or when there is neither premium nor any subscription.
     */
    public static boolean isAdsAllowed() {
        // Checked before premium and subscriptions, so a user who forces ads sees them even with
        // premium.
        if(userForcesAds()) {
            Log.v("HAds", "allowed, user forces");
            return true;
        }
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
     * Initialize Ads service for the given activity, if allowed and not already live.
     */
    public static void setupAds(Activity activity) {
        // Nothing is set up or killed for an activity that is going away.
        if(activity.isFinishing() || activity.isDestroyed())
            return;

        if(!isAdsAllowed()) {
            Log.v("HAds", "initAds, not allowed, cancel");
            // Running ads are stopped whenever they stop being allowed, for example after a
            // purchase.
            killCurrentAds();
            return;
        }

        long appInstallTime = AppBase.getAppInstallTime();
        // An install time of 0 also counts as too early. The wait is 300000 ms after install.
        if(appInstallTime == 0 || appInstallTime + 5 * 60 * 1000 > System.currentTimeMillis()) {//if app is just installed, show ad after 5 minutes
            Log.v("HAds", "initAds, too early");
            return;
        }

        // Checked before killCurrentAds, so a repeated call for the same activity does not restart
        // its ads.
        if(adIsLive(activity)) {//verifies that ads are already live, for this same activity
            Log.v("HAds", "initAds, ads are live already for this activity, do nothing");
            return;
        }
        Log.v("HAds", "initAds");
        // The old ads are cleared before a new session starts, so callbacks from the old session
        // do not mix with the new one.
        killCurrentAds();//clean previous content if something was running before

        // When no provider can be set up, no session is started and initAds is not called.
        if(HAdsParent.setupAdsProviders(new Class[]{
                HAdsApplovin.class
        })) {
            long session = startAdsSession(activity);
            adsProvider.initAds(activity, session);
        }
    }

    /**
     * Called when the activity resumes; kills current ads if they are no longer allowed.
     */
    public static void resumeAds(AMain activity) {
        // Nothing runs if setupAds never got as far as choosing a provider.
        if(adsProvider == null) {
            return;
        }
        Log.v("HAds", "onResumeActivity");

        if(!isAdsAllowed()) {
            killCurrentAds();
        }

        // Still called after the ads are killed.
        onResumeActivity(activity);
    }
}
