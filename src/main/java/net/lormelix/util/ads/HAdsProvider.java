package net.lormelix.util.ads;

import android.app.Activity;

import net.lormelix.util.AppBase;
import net.lormelix.util.HSettings;
import net.lormelix.util.Log;

/**
 * Abstract class with default methods overridden by each ads provider.
 */

public abstract class HAdsProvider {
    /**
     * The disable flag is stored per provider under this prefix plus getTag(), so tags must be
     * stable and distinct or providers would share one flag.
     */
    private static final String PREF_DISABLE_PREFIX = "HAds_disable_";//boolean

    /**
     * Get provider tag name.
     * @return Provider tag name.
     */
    public abstract String getTag();

    /**
     * Default method, called when provider is set.
     */
    public void initSettings(){
        // Called once when this provider is chosen, before any other HAdsParent delegation reaches
        // it.
        Log.v(getTag(), "initSettings");
    }

    /**
     * Is provider disabled.
     * @return true if it is disabled, false if it is not disabled.
     */
    public final boolean isDisabled(){
        // A provider counts as enabled until a true value has been stored for its tag.
        return HSettings.getBoolean(PREF_DISABLE_PREFIX + getTag(), false);
    }

    /**
     * Set provider disabled if not already set that way.
     * @param disabled true if provider should be disabled, false if provider should be enabled.
     */
    public final void setDisabledIfNeeded(boolean disabled) {
        // Writes only when the value changes, avoiding needless settings writes.
        if(isDisabled() != disabled)
            HSettings.putBoolean(PREF_DISABLE_PREFIX + getTag(), disabled);
    }

    /**
     * Is provider implemented.
     * @return true if provider is implemented.
     */
    public abstract boolean isImplemented();

    /**
     * Default method to set user consent to ads provider.
     * @param isAgree true if user agree, false if not.
     */
    public void setUserConsentInterestBased(boolean isAgree){
        // Called after the parent has already saved the choice and its time; the default only
        // logs.
        Log.v(getTag(), "setUserConsentInterestBased: " + isAgree);
    }

    /**
     * Default method.
     * @param activity Activity.
     */
    public void initAds(Activity activity){
        Log.v(getTag(), "initAds");
    }

    /**
     * Default method, starts the ads of an ad session.
     * @param activity Activity.
     * @param sessionId id of the ad session the ads belong to.
     */
    public void initAds(Activity activity, long sessionId){
        initAds(activity);
    }

    /**
     * Default method, called from HAdsParent.onCreateActivity.
     * @param activity Activity to set.
     */
    public void onCreateActivity(Activity activity){
        Log.v(getTag(), "onCreateActivity");
    }

    /**
     * Default method, called from HAdsParent.onResumeActivity.
     * @param activity Activity to set.
     */
    public void onResumeActivity(Activity activity){
        Log.v(getTag(), "onResumeActivity");
    }

    /**
     * Default method, called from HAdsParent.onPauseActivity.
     * @param activity Activity to set.
     */
    public void onPauseActivity(Activity activity){
        Log.v(getTag(), "onPauseActivity");
    }

    /**
     * Default method, called from HAdsParent.onDestroyActivity.
     * @param activity Activity to set.
     */
    public void onDestroyActivity(Activity activity){
        Log.v(getTag(), "onDestroyActivity");
    }

    /**
     * Default method, called from HAdsParent.onCreateApp.
     * @param appBase AppBase.
     */
    public void onCreateApp(AppBase appBase){
        Log.v(getTag(), "onCreateApp");
    }

    /**
     * Default method, called from HAdsParent.onStartActivity.
     * @param activity Activity to set.
     */
    public void onStartActivity(Activity activity){
        Log.v(getTag(), "onStartActivity");
    }

    /**
     * Default method, called from HAdsParent.onStopActivity.
     * @param activity Activity to set.
     */
    public void onStopActivity(Activity activity){
        Log.v(getTag(), "onStopActivity");
    }

    /**
     * Default method, show baner.
     * @param activity Activity to set.
     */
    public void showBaner(Activity activity){
        Log.v(getTag(), "showBaner");
    }

    /**
     * Default method, hide baner.
     * @param activity Activity to set.
     */
    public void hideBaner(Activity activity){
        Log.v(getTag(), "hideBaner");
    }

    /**
     * Default method, kill baner.
     * @param activity Activity to set.
     */
    public void killBaner(Activity activity){
        Log.v(getTag(), "killBaner");
    }

    /**
     * Default method, show the app's own banner in place of the provider's.
     * @param activity Activity to set.
     */
    public void showBanerFallback(Activity activity){
        Log.v(getTag(), "showBanerFallback");
    }

    /**
     * Default method, show interstitial
     * @param activity Activity to set.
     */
    public void showInterstitial(Activity activity) {
        Log.v(getTag(), "showInterstitial");
    }

    /**
     * Default method, destroy interstitial
     * @param activity Activity to set.
     */
    public void killInterstitial(Activity activity) {
        Log.v(getTag(), "killInterstitial");
    }
}
