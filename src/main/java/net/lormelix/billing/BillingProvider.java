package net.lormelix.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.lormelix.util.Log;

public abstract class BillingProvider {
    /**
     * Static, so every provider instance and subclass shares one cache, and it stays in place
     * after setBillingProvider swaps providers.
     */
    protected static Map<String, Map<String, Object>> billingAvailableSkus, purchasedNonConsumable;
    protected final String tag;
    protected final Activity activity;
    protected java.util.Timer repeatTimer;

    public BillingProvider(String tag, Activity activity) {
        this.tag = tag;
        this.activity = activity;
    }

    /**
     * @param callActivity can be null for method without activity
     * @return message to identify the call
     */
    public final String activityPrefix(Activity callActivity) {
        // Example: "created by: MainActivity | ", or with a caller "created by: MainActivity, call
        // by: OtherActivity | ". When activity is null the call-by part is omitted.
        if(callActivity == null)
            return "created by: " + (activity == null ? "null" : activity.getClass().getSimpleName()) + " | ";
        else {
            return "created by: " + (activity == null ? "null" : activity.getClass().getSimpleName() + ", call by: " + callActivity.getClass().getSimpleName()) + " | ";
        }
    }

    /**
     * Gets all available skus defined in app.
     */
    public void getAvailableSkus(final BillingParent.OnBillingAvailableSkus onBillingAvailableSkus) {
        Log.v(getTag(), activityPrefix(null) + "getAvailableSkus");
    }

    /**
     * @return billingAvailableSkus
     */
    public final Map<String, Map<String, Object>> getAvailableSkusCache() {
        return billingAvailableSkus;
    }

    /**
     * @return purchasedNonConsumable
     */
    public final Map<String, Map<String, Object>> getPurchasedNonConsumableCache() {
        return purchasedNonConsumable;
    }

    public final String getTag() {
        return tag;
    }

    public void initSettings() {
        Log.v(getTag(), activityPrefix(null) + "initSettings");
    }

    public final boolean isCreatedWithActivity(Activity uiActivity) {
        // Identity comparison, not equals.
        return activity == uiActivity;
    }

    /**
     * @param productId The id of the product.
     */
    public void launchPurchaseFlow(final Activity uiActivity, String productId) {
        Log.v(getTag(), activityPrefix(uiActivity) + "launchPurchaseFlow: " + productId);
    }

    /**
     * @param uiActivity can be null
     * @param requestCode activity request code
     * @param resultCode activity result code
     * @param data activity data
     */
    public void onActivityResult(Activity uiActivity, int requestCode, int resultCode, Intent data) {
        Log.v(getTag(), activityPrefix(uiActivity) + "onActivityResult");
    }

    public void onDestroyActivity(Activity uiActivity) {
        Log.v(getTag(), activityPrefix(uiActivity) + "onDestroyActivity");
    }

    public void openSubscriptionsManager(final Activity uiActivity) {
        Log.v(getTag(), activityPrefix(uiActivity) + "openSubscriptionsManager");
    }

    public void queryOwnedPurchases() {
        Log.v(getTag(), activityPrefix(null) + "queryOwnedPurchases");
    }

    /**
     * Schedules Timer for repeated calls.
     *
     * @param timerTask The task for repeat timer.
     */
    public void scheduleRepeatTimer(TimerTask timerTask) {
        // A cancelled Timer cannot take new tasks, so a new one replaces it.
        if(repeatTimer != null)
            repeatTimer.cancel();

        repeatTimer = new Timer();
        // First run after 1500 ms, then every 1000 ms on the Timer's own thread. A TimerTask can
        // be scheduled only once, so each call needs a new task.
        repeatTimer.schedule(timerTask, 1500, 1000);
    }
}
