/*
 * Provides Google Play billing for the app on top of the BillingProvider base class by handing
 * every store call to a BillingManager created in initSettings. getAvailableSkus merges the
 * consumable and non-consumable product ids, asks the manager to read their details and, when a
 * callback is given, starts a repeating SkuPollTask on the inherited timer. Purchases are started
 * from the shared static availableSkuDetails map, and the timer is cancelled when the activity is
 * destroyed.
 */
package net.lormelix.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

public final class PlayBillingProvider extends BillingProvider implements BillingProviderInterface{
    private static final String TAG = "BillingPlay";

    public final String publicKey = "YOUR_PLAY_LICENSE_KEY";
    public final com.google.firebase.concurrent.g purchaseListener = new com.google.firebase.concurrent.g(this, (byte) 24);
    public BillingManager billingManager;
    /**
     * Shared by all instances and read by launchPurchaseFlow, which expects product id keys mapped
     * to ProductDetails values.
     */
    public static Map availableSkuDetails;
    public static HashMap skuLookup;
    public boolean skusLoading;

    public PlayBillingProvider(Activity activity) {
        super(TAG, activity);
    }

    @Override
    public void initSettings() {
        super.initSettings();
        billingManager = new BillingManager(activity, purchaseListener, publicKey);
    }

    @Override
    public void getAvailableSkus(BillingParent.OnBillingAvailableSkus billingAvailableSkusIF) {
        super.getAvailableSkus(billingAvailableSkusIF);
        // Reset before the read so that the poll check below sees the value left by this call.
        skusLoading = false;
        if(billingManager != null) {
            String[] consumables = BillingParent.appSkusConsumable();
            String[] nonConsumables = BillingParent.appSkusNonConsumable();
            String[] skus = null;
            // If both lists are null, skus stays null and readAvailableSku is called with null.
            if(consumables == null)
                skus = nonConsumables;
            else if(nonConsumables == null)
                skus = consumables;
            else if(consumables != null && nonConsumables != null) {
                // With 2 consumables and 3 non-consumables the merged array has 5 entries:
                // consumables at 0–1, non-consumables at 2–4.
                skus = new String[consumables.length + nonConsumables.length];
                System.arraycopy(consumables, 0, skus, 0, consumables.length);
                System.arraycopy(nonConsumables, 0, skus, consumables.length, nonConsumables.length);
            }
            billingManager.readAvailableSku(skus, BillingParent.appSkusSubs(), new BillingResponseHandler(this, billingAvailableSkusIF));
        } else
            Log.w(TAG, activityPrefix(null) + "getAvailableSkus, billingManager is null");

        // Poll for the SKU result only when a callback was given
        if(billingAvailableSkusIF != null && !skusLoading) {
            // A one-element array works as a mutable int holder, so the same counter can be shared
            // by reference with SkuPollTask.
            final int[] count = {0};
            scheduleRepeatTimer(new SkuPollTask(this, count, billingAvailableSkusIF));
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku) {
        // The purchase is started only when the id has loaded details; otherwise an error is
        // logged and nothing else happens.
        if(availableSkuDetails == null || availableSkuDetails.isEmpty())
            Log.e(TAG, activityPrefix(activity) + "launchPurchaseFlow, empty available skus");
        else {
            ProductDetails skuDetails = (ProductDetails) availableSkuDetails.get(sku);
            if(skuDetails == null)
                Log.e(TAG, activityPrefix(activity) + "launchPurchaseFlow, sku not found: " + sku);
            else
                billingManager.initiatePurchaseFlow(activity, skuDetails, null);
        }
    }

    @Override
    public void queryOwnedPurchases() {
        super.queryOwnedPurchases();
        // initSettings must have run first, because billingManager is used here without a null
        // check.
        billingManager.queryOwnedPurchases();
    }

    @Override
    public void onDestroyActivity(Activity activity) {
        super.onDestroyActivity(activity);
        // Cancels the inherited repeat timer, if one exists, so that a scheduled poll task does
        // not outlive the activity.
        if(repeatTimer != null) repeatTimer.cancel();
    }

    @Override
    public void openSubscriptionsManager(Activity activity) {
        super.openSubscriptionsManager(activity);

        // A failure to start the view intent, such as no app able to open the link, is logged
        // instead of being thrown to the caller.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + AppBase.instance.getPackageName())));
        } catch (Exception e) {
            Log.e(TAG, activityPrefix(activity) + "openSubscriptionsManager", e);
        }
    }
}
