/*
 * Starts one queryPurchasesAsync call for each product type from BillingManager.getTypes, each
 * with its own BillingResponseHandler that adds results to this task's fields. The manager's
 * querying flag blocks overlapping rounds, and the handler clears it once every type has answered.
 */
package net.lormelix.billing;

import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Queries owned purchases of all product types asynchronously
 */
public final class QueryPurchasesTask implements Runnable {
    public final BillingManager manager;
    /**
     * Filled by the response handlers while they hold this object's lock; null until a response
     * brings purchases.
     */
    public ArrayList purchases;
    public HashSet queriedTypes;

    public QueryPurchasesTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (!BillingManager.isQueryingOwnedPurchases(manager)) {
            BillingManager.setQueryingOwnedPurchases(manager, true);
            BillingResponseHandler purchasesResponseListener;
            for (String productType : BillingManager.getTypes()) {
                purchasesResponseListener = new BillingResponseHandler(this, productType);
                BillingManager.getBillingClient(manager).queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(productType)
                                .build(),
                        purchasesResponseListener);
            }
        }
    }
}
