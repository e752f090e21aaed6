package net.lormelix.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public interface BillingProviderInterface {

    /**
     * @param callActivity can be null for method without activity
     * @return message to identify the call
     */
    String activityPrefix(Activity callActivity);

    /**
     * Gets all available skus defined in app.
     */
    void getAvailableSkus(final BillingParent.OnBillingAvailableSkus onBillingAvailableSkus);

    /**
     * @return billingAvailableSkus
     */
    Map<String, Map<String, Object>> getAvailableSkusCache();

    /**
     * @return purchasedNonConsumable
     */
    Map<String, Map<String, Object>> getPurchasedNonConsumableCache();

    String getTag();

    /**
     * Called by BillingParent.setBillingProvider right after the provider is installed.
     */
    void initSettings();

    /**
     * BillingParent.onDestroyActivity forwards only when this returns true for the destroyed
     * activity.
     */
    boolean isCreatedWithActivity(Activity uiActivity);

    /**
     * @param productId The id of the product.
     */
    void launchPurchaseFlow(final Activity uiActivity, String productId);

    /**
     * @param uiActivity can be null
     * @param requestCode activity request code
     * @param resultCode activity result code
     * @param data activity data
     */
    void onActivityResult(Activity uiActivity, int requestCode, int resultCode, Intent data);

    void onDestroyActivity(Activity uiActivity);

    void openSubscriptionsManager(final Activity uiActivity);

    void queryOwnedPurchases();
}
