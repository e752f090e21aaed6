package net.lormelix.ads;

import android.app.Activity;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.lormelix.util.AppBase;
import net.lormelix.util.HSettings;
import net.lormelix.util.Log;
import net.lormelix.util.analytics.FA;
import net.lormelix.util.ads.HAdsProvider;

/**
 * Parent class to switch between ads providers.
 */

public class HAdsParent {
    /**
     * All state here is static and shared by every activity of the app, and at most one provider
     * is active at a time.
     */
    private static final String TAG = "HAdsParent";
    private static final String PREF_LAST_DECISION_TIME_ADS = "ads_decision_time";//long
    private static final String PREF_KEY_ADS_INTEREST_BASED = "ads_interest_based";//boolean
    public static final String PREF_USER_FORCES_ADS = "ads_user_forces";//boolean

    /**
     * Order matters: the first class that builds, reports itself implemented and is not disabled
     * becomes the provider.
     */
    private static Class<?>[] adsProviders;
    protected static HAdsProvider adsProvider;

    /**
     * Entries are class names, so two live instances of the same activity class share one entry.
     */
    private static List<String> adIsLive;//class names of activities whose ad is live

    /**
     * Only showInterstitialIfNeeded increments this, and nothing here resets it, so once past the
     * limit every later call shows an interstitial.
     */
    public static int interstitialCount = 0;
    private static int interstitialCountMax = 5;

    /**
     * Id of the running ad session (0 = none) and its activity. Callbacks of an ad network carry the
     * id of the session they were made for, and run only while that session is still the current one.
     */
    private static long currentAdSession;
    private static long lastAdSession;
    private static WeakReference<Activity> currentAdActivity;

    /**
     * Set provider and init its settings.
     * @param adsProvider HAdsProvider object.
     * @return true if provider is OK, false if not valid.
     */
    private static boolean setAdsProvider(HAdsProvider adsProvider) {
        Log.v(TAG, "setAdsProvider: " + (adsProvider != null ? adsProvider.getTag() : "null"));
        // Assigned even when null, so a null argument clears the active provider and returns
        // false.
        HAdsParent.adsProvider = adsProvider;
        if(HAdsParent.adsProvider != null){
            adsProvider.initSettings();
            return true;
        }
        return false;
    }

    /**
     * Set array of HAdsProvider classes.
     * @param adsProviders Array of HAdsProvider classes.
     * @return true if valid provider is found, false if not
     */
    public static boolean setupAdsProviders(Class<?>[] adsProviders) {
        HAdsParent.adsProviders = adsProviders;
        return setupAdsProviders();
    }

    /**
     * Find valid provider and call setAdsProvider(HAdsProvider adProvider).
     * @return true if valid provider is found, false if not.
     */
    private static boolean setupAdsProviders() {
        // With no array the previously active provider is left in place.
        if(adsProviders == null){
            Log.e(TAG, "setupAdsProviders, null");
            return false;
        }
        HAdsProvider adsProvider = null;
        boolean valid = false;
        // Each class needs a public no-argument constructor and must extend HAdsProvider;
        // otherwise the exception is logged and the next class is tried.
        for(Class<?> ads : adsProviders){
            try{
                Constructor ct = ads.getConstructor();
                adsProvider = (HAdsProvider) ct.newInstance();
                // Implementation is checked before the disable flag, so an unimplemented provider
                // is skipped whatever its stored flag.
                if (!adsProvider.isImplemented()) {
                    continue;
                }
                if (!adsProvider.isDisabled()) { //provider is implemented and enabled
                    valid = true;
                    break;
                }
            }catch(Exception e){
                Log.e(TAG, "setupAdsProviders, " + (ads != null ? ads.getSimpleName() : "null") + ", e: " + e.getMessage());
            }
        }
        // The local variable may still hold a rejected instance, so only the valid flag decides;
        // on failure the static provider keeps its old value.
        if(adsProvider != null && valid)
            return setAdsProvider(adsProvider);
        Log.e(TAG, "setupAdsProviders, valid provider not found");
        return false;
    }

    /**
     * Call onStartActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onStartActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onStartActivity(activity);
    }

    /**
     * Call onStopActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onStopActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onStopActivity(activity);
    }

    /**
     * Returns true if ad is live (active).
     * @param activity Activity to check.
     * @return true if ad is live (active), false if ad is not live (inactive).
     */
    public static boolean adIsLive(Activity activity) {
        // Null activity or a list never created both read as not live.
        return adIsLive != null && activity != null &&
                adIsLive.contains(activity.getComponentName().getClassName());
    }

    /**
     * Set value of active ad check for given activity.
     * @param activity Activity to set.
     * @param isLive true if ad is live (active), false if ad is not live (inactive).
     */
    public static void setAdIsLive(Activity activity, boolean isLive){
        // Returns early when the stored state already equals isLive, so a name is never added
        // twice and null activities are ignored.
        if(activity == null || (isLive || !adIsLive(activity)) && (!isLive || adIsLive(activity)))
            return;

        if(adIsLive == null)
            adIsLive = new ArrayList<>();

        String className = activity.getComponentName().getClassName();

        Log.v(TAG, "setAdIsLive: " + isLive + ", " + className);

        if(isLive)
            adIsLive.add(className);
        else
            adIsLive.remove(className);
    }


    /**
     * Call showBaner(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void showBaner(Activity activity) {
        // Finishing activities get no banner, since they are about to go away.
        if(adsProvider != null && activity != null && !activity.isFinishing())
            adsProvider.showBaner(activity);
    }

    /**
     * Call onCreateActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onCreateActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onCreateActivity(activity);
    }

    /**
     * Call onDestroyActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onDestroyActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onDestroyActivity(activity);
    }

    /**
     * Call onCreateApp(AppBase app) method of used HAdsProvider object.
     * @param app AppBase.
     */
    public static void onCreateApp(AppBase app) {
        if(adsProvider != null)
            adsProvider.onCreateApp(app);
    }

    /**
     * Call killBaner(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void killBaner(Activity activity) {
        if(adsProvider != null)
            adsProvider.killBaner(activity);
    }

    /**
     * Call showInterstitial(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    private static void showInterstitial(Activity activity) {
        if(adsProvider != null && activity != null && !activity.isFinishing())
            adsProvider.showInterstitial(activity);
    }

    /**
     * Call killInterstitial(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void killInterstitial(Activity activity) {
        if(adsProvider != null)
            adsProvider.killInterstitial(activity);
    }

    /**
     * Call onPauseActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onPauseActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onPauseActivity(activity);
    }

    /**
     * Call onResumeActivity(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void onResumeActivity(Activity activity) {
        if(adsProvider != null)
            adsProvider.onResumeActivity(activity);
    }

    /** Call killInterstitial(Activity activity) and killBaner(Activity activity) methods of used HAdsProvider object,
     * and set adsProvider as null.
     * @param activity Activity.
     */
    public static void killAds(Activity activity) {//completely
        // Order matters: both kill calls need the provider, so it is cleared only afterwards; from
        // then on every delegating method is a no-op until setupAdsProviders runs again.
        if(activity == null)
            return;
        setAdIsLive(activity, false);
        killBaner(activity);
        killInterstitial(activity);
        adsProvider = null;
    }

    /**
     * Call showInterstitial(Activity activity) method of used HAdsProvider object if needed.
     * @param activity Activity.
     */
    public static void showInterstitialIfNeeded(Activity activity) {
        if(adsProvider != null && activity != null && !activity.isFinishing()){
            // Calls without a provider or on a finishing activity do not count toward the limit.
            interstitialCount++;
            Log.v(TAG, "showInterstitialIfNeeded: " + interstitialCount);
            // Strictly greater: with the default 5, calls 1 to 5 show nothing and the 6th and
            // later show one; a limit of 0 shows on the first counted call.
            if(interstitialCount > interstitialCountMax)
                showInterstitial(activity);
        }
    }

    /**
     * Set the count that interstitial counter has to exceed before interstitial is shown.
     * @param count interstitial count.
     */
    public static void setInterstitialCountMax(int count) {
        // Not checked, and takes effect on the next counted call without resetting the counter.
        interstitialCountMax = count;
    }

    /**
     * Set user consent for ads personalization, also call: setLastDecisionTime, setUserConsentInterestBased of used HAdsProvider object and FA.updateConsentAd.
     * @param isAgree true if user agree, false if not.
     */
    public static void setUserConsentInterestBased(boolean isAgree) {
        Log.v(TAG, "setUserConsentInterestBased: " + isAgree);
        // The choice is saved and time-stamped even with no active provider, so a provider set up
        // later can read it from settings.
        HSettings.putBoolean(PREF_KEY_ADS_INTEREST_BASED, isAgree);
        setLastDecisionTime(System.currentTimeMillis());
        if(adsProvider != null)
            adsProvider.setUserConsentInterestBased(isAgree);
        FA.updateConsentAd(isAgree);
    }

    /**
     * Set last user consent system time.
     * @param time system time.
     */
    public static void setLastDecisionTime(long time) {
        HSettings.putLong(PREF_LAST_DECISION_TIME_ADS, time);
    }

    /**
     * Get last user consent system time.
     * @return system time
     */
    public static long getLastDecisionTime() {
        // 0 means no decision has been recorded.
        return HSettings.getLong(PREF_LAST_DECISION_TIME_ADS, 0);
    }

    /**
     * Get user consent for ads personalization.
     * @return true if user agree, false if not.
     */
    public static boolean isUserConsentInterestBased() {
        // Defaults to false: no personalization consent until the user has chosen.
        return HSettings.getBoolean(PREF_KEY_ADS_INTEREST_BASED, false);
    }

    /**
     * Set user preference that user forces ads if it is not set automatically.
     * @param forces true if user forces ads, false if not.
     */
    public static void setPrefUserForcesAds(boolean forces) {
        HSettings.putBoolean(PREF_USER_FORCES_ADS, forces);
    }

    /**
     * Check user preference that user forces ads if it is not set automatically.
     * @return true if user forced ads, false if not.
     */
    public static boolean userForcesAds() {
        // Defaults to false when the user never set it.
        return HSettings.getBoolean(PREF_USER_FORCES_ADS, false);
    }

    /**
     * Starts a new ad session for the activity and marks its ad as live.
     * @param activity Activity that shows the ads.
     * @return id of the new session, passed to the provider and its listeners.
     */
    public static long startAdsSession(Activity activity) {
        currentAdSession = ++lastAdSession;
        currentAdActivity = new WeakReference<>(activity);
        setAdIsLive(activity, true);
        Log.v(TAG, "startAdsSession: " + currentAdSession);
        return currentAdSession;
    }

    /**
     * Ends the current ad session: its ads are killed and the provider is cleared, so callbacks
     * still on their way for that session do nothing.
     */
    public static void killCurrentAds() {
        Activity activity = currentAdActivity != null ? currentAdActivity.get() : null;
        Log.v(TAG, "killCurrentAds, session: " + currentAdSession);
        currentAdSession = 0;
        currentAdActivity = null;
        if(activity != null)
            killAds(activity);
        else {
            killBaner(null);
            killInterstitial(null);
            adsProvider = null;
        }
    }

    /**
     * Runs the action on the main thread when the activity and the provider still exist, the
     * activity is not finishing and the session is the current one.
     */
    public static void runIfCurrentAdSession(WeakReference<Activity> activityRef, WeakReference<? extends HAdsProvider> providerRef, long sessionId, ActivityRunnable runnable) {
        final Activity activity = activityRef.get();
        HAdsProvider provider = providerRef.get();
        if(activity == null || provider == null || activity.isFinishing() || provider != adsProvider || sessionId != currentAdSession) {
            Log.v(TAG, "runIfCurrentAdSession, session " + sessionId + " is not current, skip");
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper())
            runnable.runWithActivity(activity);
        else
            activity.runOnUiThread(() -> runIfCurrentAdSession(activityRef, providerRef, sessionId, runnable));
    }

    /**
     * The banner of the ad network has loaded: it is shown.
     */
    public static void onApplovinBannerDisplayed(Activity activity) {
        showBaner(activity);
    }

    /**
     * The banner of the ad network failed to load too many times: the app's own banner takes its place.
     */
    public static void onBannerFailedToLoad(Activity activity) {
        killBaner(activity);
        showBanerFallback(activity);
    }

    /**
     * The interstitial failed to load too many times: it is dropped for this session.
     */
    public static void onInterstitialFailedToLoad(Activity activity) {
        killInterstitial(activity);
    }

    /**
     * Call showBanerFallback(Activity activity) method of used HAdsProvider object.
     * @param activity Activity.
     */
    public static void showBanerFallback(Activity activity) {
        if(adsProvider != null && activity != null && !activity.isFinishing())
            adsProvider.showBanerFallback(activity);
    }

}
