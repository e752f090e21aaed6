/*
 * Forwards Play Billing consume and acknowledge responses to static BillingManager handlers. It
 * adds the manager and the sku captured at construction, so the handler knows which request
 * finished.
 */
package net.lormelix.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Response listener when the purchase is acknowledged or consumed
 */
public final class PurchaseResponseListener implements ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    public final BillingManager manager;
    /**
     * Passed unchanged to both handlers.
     */
    public final String sku;

    public PurchaseResponseListener(BillingManager manager, String sku) {
        this.manager = manager;
        this.sku = sku;
    }

    @Override
    public final void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
        BillingManager.onConsumeResult(manager, sku, result, purchaseToken);
    }

    @Override
    public final void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
        BillingManager.onAcknowledgeResult(manager, sku, result);
    }
}
