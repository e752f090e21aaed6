/*
 * A Runnable whose run method branches on a kind byte, casting target and payload to the types
 * that kind expects. Kind 0 hands the stored SKU map to a callback. Kind 1 does the same after
 * polling, but reports a failure when no map was read. Kind 2 walks a purchase list to consume,
 * acknowledge and record purchases, then broadcasts what changed. Any other kind pushes a Bundle
 * into a BillingChangeLiveData. Kinds 0 and 1 both set the provider's skusLoading flag, and kind 1
 * delivers only while that flag is false.
 */
package net.lormelix.billing;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lormelix.util.Log;

/**
 * Billing work posted to a handler: delivering available SKUs, processing purchases
 * and sending billing change updates
 */
public final class BillingTask implements Runnable {
    /**
     * 0, 1 and 2 select their cases; every other value is handled as a change broadcast.
     */
    public final byte kind;
    public final Object target;
    public final Object payload;

    /**
     * @param listener the listener which posts the purchases
     * @param purchases the purchases to process
     * @param manager manager used to consume or acknowledge the purchases
     */
    public BillingTask(com.google.firebase.concurrent.g listener, List purchases, BillingManager manager) {
        // Builds a kind 2 task with the purchases as target and the manager as payload.
        this.kind = 2;
        this.target = purchases;
        this.payload = manager;
    }

    /**
     * @param target object the task works on
     * @param payload additional data for the task
     * @param kind kind of the task
     */
    public BillingTask(Object target, Object payload, byte kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0:
                final PlayBillingProvider target0 = (PlayBillingProvider) this.target;
                final BillingParent.OnBillingAvailableSkus payload0 = (BillingParent.OnBillingAvailableSkus) this.payload;
                // Setting skusLoading makes a pending SkuPollTask cancel its timer and lets kind 1
                // skip its callback.
                target0.skusLoading = true;
                Log.v("BillingPlay", target0.activityPrefix(null) + "getAvailableSkus, map: " + BillingProvider.billingAvailableSkus);
                payload0.onBillingAvailableSkus(BillingProvider.billingAvailableSkus);
                break;

            case 1:
                final SkuPollTask target1 = (SkuPollTask) this.target;
                final BillingParent.OnBillingAvailableSkus payload1 = (BillingParent.OnBillingAvailableSkus) this.payload;

                // Prevents a second delivery when kind 0 or an earlier poll already ran the
                // callback.
                if (!target1.provider.skusLoading) {
                    Log.v("BillingPlay", target1.provider.activityPrefix(null) + "getAvailableSkus, waiting is over, execute callback");
                    target1.provider.skusLoading = true;

                    // A null map here means SkuPollTask ran out of retries, so the callback gets
                    // onFailure instead.
                    if (BillingProvider.billingAvailableSkus != null) {
                        Log.v("BillingPlay", target1.provider.activityPrefix(null) + "getAvailableSkus, map: " + BillingProvider.billingAvailableSkus);
                        payload1.onBillingAvailableSkus(BillingProvider.billingAvailableSkus);
                    } else
                        payload1.onFailure(new Exception(target1.provider.activityPrefix(null) + "getAvailableSkus, too much waiting"));
                }
                break;

            case 2:
                final List target2 = (List) this.target;
                final BillingManager payload2 = (BillingManager) this.payload;

                // Collected across the whole list so each broadcast is sent at most once per run.
                boolean subsChanged = false;
                boolean nonConsumableChanged = false;
                String firstNonEmptySku;

                for (Purchase purchase : (List<Purchase>) target2) {
                    firstNonEmptySku = BillingManager.firstNonEmptySku(purchase);
                    // Purchases without a usable product id are skipped entirely.
                    if (TextUtils.isEmpty(firstNonEmptySku))
                        continue;

                    // States other than PURCHASED and PENDING have no case and are ignored.
                    switch (purchase.getPurchaseState()) {

                        case Purchase.PurchaseState.PURCHASED:

                            // Consumable purchases are indexed by token in skuLookup before
                            // consume is requested; this branch neither acknowledges nor records
                            // them.
                            if (Arrays.asList(BillingParent.appSkusConsumable()).contains(firstNonEmptySku)) {//check if the product is in list
                                if (PlayBillingProvider.skuLookup == null)
                                    PlayBillingProvider.skuLookup = new HashMap<>();
                                PlayBillingProvider.skuLookup.put(purchase.getPurchaseToken(), purchase);
                                payload2.consume(purchase.getPurchaseToken());
                            } else {
                                // An already acknowledged purchase is not acknowledged again but
                                // is still recorded below.
                                if (!purchase.isAcknowledged())
                                    payload2.acknowledge(purchase.getPurchaseToken());

                                if (Arrays.asList(BillingParent.appSkusSubs()).contains(firstNonEmptySku)) {//check if the product is in list
                                    Map<String, Object> subscriptionMap = BillingParent.emptySubscriptionMap();
                                    subscriptionMap.put("productId", firstNonEmptySku);
                                    subscriptionMap.put("orderId", purchase.getOrderId());
                                    subscriptionMap.put("purchaseTime", purchase.getPurchaseTime());
                                    // subsChanged is set only when addSubscriptionIfNeeded returns
                                    // true, so a subscription it does not add causes no broadcast.
                                    if (BillingParent.addSubscriptionIfNeeded(subscriptionMap))
                                        subsChanged = true;
                                } else {
                                    if (BillingProvider.purchasedNonConsumable == null)
                                        BillingProvider.purchasedNonConsumable = new HashMap<>();
                                    HashMap<String, Object> map = new HashMap<>();

                                    if (Arrays.asList(BillingParent.appSkusConsumable()).contains(firstNonEmptySku)) {//check if the product is in list
                                        map.put("productType", "consumable");
                                    } else if (Arrays.asList(BillingParent.appSkusNonConsumable()).contains(firstNonEmptySku)) {//check if the product is in list
                                        map.put("productType", "nonConsumable");
                                    } else if (Arrays.asList(BillingParent.appSkusSubs()).contains(firstNonEmptySku)) {//check if the product is in list
                                        map.put("productType", "subs");
                                    }

                                    map.put("productId", firstNonEmptySku);
                                    map.put("orderId", purchase.getOrderId());
                                    map.put("purchaseTime", purchase.getPurchaseTime());
                                    // Keyed by product id, so a repeat purchase of one product
                                    // replaces its entry; every recorded entry marks the set as
                                    // changed.
                                    BillingProvider.purchasedNonConsumable.put(firstNonEmptySku, map);
                                    nonConsumableChanged = true;
                                }
                            }
                            break;

                        case Purchase.PurchaseState.PENDING:
                            Log.v("BillingPlay", "onPurchasesUpdated, PENDING, token: " + purchase.getPurchaseToken());
                            break;
                    }
                }

                if (subsChanged)
                    BillingParent.sendBroadcast("BILLING_ACTION_SUBSCRIPTIONS_CHANGED");

                // The whole non-consumable map is saved as premium state, and the boolean from
                // that save is what gets broadcast.
                if (nonConsumableChanged) {
                    boolean nonConsumablePurchased = BillingParent.saveNonConsumablesAsPremium(BillingProvider.purchasedNonConsumable);
                    BillingParent.sendBroadcastNonConsumableUpdated(nonConsumablePurchased);
                }
                break;

            default:
                final BillingChangeLiveData target3 = (BillingChangeLiveData) this.target;
                final Bundle payload3 = (Bundle) this.payload;
                Log.v("BillingChangeManager", "send");
                Log.dumpBundle("BillingChangeManager", payload3);
                // The Bundle becomes the LiveData value, which raises valueSet and notifies the
                // single registered wrapper; LiveData.setValue must run on the main thread.
                target3.setValue(payload3);
                break;
        }
    }
}
