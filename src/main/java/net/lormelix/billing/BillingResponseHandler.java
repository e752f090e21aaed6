/*
 * Shared callback for three asynchronous Play Billing requests; owner and request are cast
 * according to which interface method runs. Owned-purchase responses arrive once per product type
 * into a QueryPurchasesTask, which collects them and publishes them once the last type has
 * answered. Product-detail responses collect the same way into a SkuDetailsTask, whose callback
 * receives the map from BillingManager.toSkuMap. onReadAvailableSku turns a map of ProductDetails
 * into per-product maps stored in BillingProvider.billingAvailableSkus, then posts the SKU
 * callback to the main thread.
 */
package net.lormelix.billing;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lormelix.util.Log;

/**
 * Response callback
 */
public final class BillingResponseHandler implements PurchasesResponseListener, BillingManager.OnReadAvailableSku, ProductDetailsResponseListener {
    /**
     * A QueryPurchasesTask, SkuDetailsTask or PlayBillingProvider, depending on which callback
     * this instance serves; a mismatched pairing fails with ClassCastException.
     */
    public final Object owner;
    /**
     * The product type string, the Pair of product type and product list, or the
     * OnBillingAvailableSkus callback, matching owner.
     */
    public final Object request;

    /**
     * Constructor
     * @param owner The owner of the request, whose state is updated by the callback
     * @param request Additional processing information
     */
    public BillingResponseHandler(Object owner, Object request) {
        this.owner = owner;
        this.request = request;
    }

    @Override //PurchasesResponseListener
    public final void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List list) {
        QueryPurchasesTask task = (QueryPurchasesTask) owner;
        String productType = (String) request;
        Log.v("BillingManager", BillingManager.getActivityPrefix(task.manager) + "queryOwnedPurchases, " +
                productType + ", result: " + BillingManager.resultToStr(result) + ", list: " + list);

        // Locking on the task makes adding results and the completion check one step, so two
        // per-type responses cannot both pass or both miss the final count.
        synchronized (task) {
            // A null or empty list still counts as an answer for its type below; only the adding
            // of purchases is skipped.
            if (list != null && !list.isEmpty()) {
                if (task.purchases == null)
                    task.purchases = new ArrayList();
                task.purchases.addAll(list);
            }

            if (task.queriedTypes == null)
                task.queriedTypes = new HashSet();
            // queriedTypes is a set, so a repeated response for the same type is not counted
            // twice.
            task.queriedTypes.add(productType);

            //Purchases are sent only after every product type has answered
            if (task.queriedTypes.size() >= BillingManager.getTypes().length) {
                // The purchases are reported with a newly built OK result, not any single query's
                // result. For example, if getTypes() returns two types, the first response makes
                // the size 1 and the second makes it 2, which triggers this delivery.
                // task.purchases is still null if no type returned purchases.
                task.manager.onPurchasesUpdated(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK).build(), task.purchases);

                PurchaseSink listener = BillingManager.getHelperBillingUpdatesListener(task.manager);
                ((com.google.firebase.concurrent.g) listener).M(task.purchases);

                // Cleared only after delivery, so QueryPurchasesTask.run can start a new round
                // only once this round has finished.
                BillingManager.setQueryingOwnedPurchases(task.manager, false);
            }
        }
    }

    @Override //BillingManager.OnReadAvailableSku
    public final void onReadAvailableSku(Map details) {
        PlayBillingProvider provider = (PlayBillingProvider) owner;
        BillingParent.OnBillingAvailableSkus callback = (BillingParent.OnBillingAvailableSkus) request;
        Log.v("BillingPlay", provider.activityPrefix(null) + "getAvailableSkus, onReadAvailableSku: " + details.size());
        // The raw ProductDetails map is kept in a static field before it is converted.
        PlayBillingProvider.availableSkuDetails = details;

        // Maps each productId to a map with productType, productId, productName, productDesc and
        // productprice keys.
        HashMap skus = new HashMap<>();
        if (!details.isEmpty()) {
            List nonConsumables = Arrays.asList(BillingParent.appSkusNonConsumable());
            for (Map.Entry entry : (Set<Map.Entry>) details.entrySet()) {
                HashMap sku = new HashMap<>();
                ProductDetails productDetails = (ProductDetails) entry.getValue();

                String productType = productDetails.getProductType();
                // A product whose type is neither subs nor inapp gets no productType entry.
                if (productType.equals("subs")) {
                    sku.put("productType", "subs");
                } else if (productType.equals("inapp")) {
                    // inapp products are split by membership in the configured non-consumable
                    // list; any inapp id not listed is marked consumable.
                    if (nonConsumables.contains(productDetails.getProductId()))
                        sku.put("productType", "nonConsumable");
                    else
                        sku.put("productType", "consumable");
                }

                sku.put("productId", productDetails.getProductId());
                sku.put("productName", productDetails.getTitle());
                sku.put("productDesc", productDetails.getDescription());

                //price of the one-time offer, or of the first phase of the first subscription offer
                String price;
                if (productDetails == null) {
                    Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, productDetails is null");
                    price = null;
                } else if (productDetails.getProductType().equals("inapp")) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        price = offerDetails.getFormattedPrice();
                    } else {
                        Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, OneTimePurchaseOfferDetails is null");
                        price = null;
                    }
                } else if (productDetails.getProductType().equals("subs")) {
                    // For subscriptions only the first offer and the first pricing phase of that
                    // offer are read, so the shown price is that phase's price even when later
                    // phases cost differently.
                    List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                    if (offers != null && !offers.isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                        if (offer == null) {
                            Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, offer is null");
                            price = null;
                        } else {
                            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                            if (phases.isEmpty()) {
                                Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, empty phases");
                                price = null;
                            } else {
                                ProductDetails.PricingPhase phase = phases.get(0);
                                if (phase != null) {
                                    price = phase.getFormattedPrice();
                                } else {
                                    Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, phase is null");
                                    price = null;
                                }
                            }
                        }
                    } else {
                        Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, empty offers");
                        price = null;
                    }
                } else {
                    Log.e("BillingPlay", provider.activityPrefix(null) + "getPrice, unknown product type");
                    price = null;
                }
                // Stored as null whenever the price could not be resolved, so consumers of the map
                // must handle a missing price.
                sku.put("productprice", price);

                // Keyed by productId, so a repeated id overwrites the earlier entry.
                skus.put(productDetails.getProductId(), sku);
            }
        }
        // Assigned even when empty, so a finished read with no products differs from the null that
        // SkuPollTask and BillingTask kind 1 treat as not read yet.
        BillingProvider.billingAvailableSkus = skus;

        // The callback runs later on the main thread through BillingTask kind 0.
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(new BillingTask(provider, callback, (byte) 0));
    }

    @Override //ProductDetailsResponseListener
    public final void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult details) {
        SkuDetailsTask task = (SkuDetailsTask) owner;
        Pair productQuery = (Pair) request;
        // Both the product list and the unfetched list are taken from the result through
        // BillingManagerParent helpers.
        List list = BillingManagerParent.getListFromQueryProductDetailsAsync(details);
        Log.v("BillingManager", BillingManager.getActivityPrefix(task.manager) + "readAvailableSku, queryProductDetailsAsync, " + (String) productQuery.first + ", onProductDetailsResponse, result: " + BillingManager.resultToStr(result) + ", list: " + list);
        String productType = (String) productQuery.first;

        synchronized (task) {
            if (list != null && !list.isEmpty()) {
                if (task.details == null)
                    task.details = new ArrayList();
                task.details.addAll(list);
            }
            if (task.fetchedSkus == null)
                task.fetchedSkus = new HashSet();
            // Records the type from the Pair. Completion comes when the number of distinct
            // answered types reaches the number of queries the task built, which is one or two.
            task.fetchedSkus.add(productType);
            if (task.fetchedSkus.size() >= task.queries.size()) {
                Log.v("BillingManager", BillingManager.getActivityPrefix(task.manager) + "readAvailableSku, finished");
                // task.details is still null here if no query returned products.
                if (task.callback != null)
                    task.callback.onReadAvailableSku(BillingManager.toSkuMap(task.details));
            }
        }

        // Read outside the lock and only logged; unfetched products are not otherwise handled
        // here.
        List unfetched = BillingManagerParent.getUnfetchedFromQueryProductDetailsAsync(details);
        if (unfetched != null)
            Log.v("BillingManager", BillingManager.getActivityPrefix(task.manager) + "readAvailableSku, queryProductDetailsAsync, " + (String) productQuery.first + ", onProductDetailsResponse, unfetched: " + unfetched);
    }
}
