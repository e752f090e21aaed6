package net.lormelix.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Type of the listener that receives the updated purchases from BillingManager.
 */
public interface PurchaseSink {
    void onBillingClientSetupFinished();

    void onBillingSetupFinished(BillingResult result);

    void onPurchasesUpdated(BillingManager manager, List<Purchase> purchases);

    void onConsumeFinished(BillingResult result, String purchaseToken);
}
