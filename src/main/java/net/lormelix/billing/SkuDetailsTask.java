/*
 * Reads Play Billing product details for the given inapp and subscription ids. run first checks
 * that product details are supported. It then builds one query for each product type that has ids,
 * so at most two, and sends each query with its own BillingResponseHandler. The handlers add
 * results to details and fetchedSkus, and the last one to answer hands the collected details to
 * callback. When the feature is unsupported or no ids are given, callback receives an empty map at
 * once.
 */
package net.lormelix.billing;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.lormelix.util.Log;

/**
 * To read details of the purchase products from PlayStore
 */
public final class SkuDetailsTask implements Runnable {
    public final BillingManager manager;
    @Nullable
    public ArrayList details;
    public final BillingManager.OnReadAvailableSku callback;
    public final String[] inappSkus;
    public final String[] subsSkus;
    public HashSet fetchedSkus;
    /**
     * Each entry is a Pair of product type and its product list; its size is the number of answers
     * the handlers wait for.
     */
    public final ArrayList queries;

    /**
     * Call this to read available SKU
     * @param callback callback for receiving the result
     * @param inapp inapp products
     * @param subs subscriptions products
     */
    public SkuDetailsTask(BillingManager manager, @Nullable BillingManager.OnReadAvailableSku callback, String[] inapp, String[] subs) {
        this.callback = callback;
        this.inappSkus = inapp;
        this.subsSkus = subs;
        this.manager = manager;
        queries = new ArrayList<>();
    }

    @Override
    public final void run() {
        final BillingResult result = BillingManager.getBillingClient(manager).isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (!BillingManager.resultIsOk(result)) {
            Log.e("BillingManager", BillingManager.getActivityPrefix(manager) + "readAvailableSku, PRODUCT_DETAILS not supported, result: " + BillingManager.resultToStr(result));
            // The callback still runs, with an empty map, so a caller waiting on it gets an
            // answer.
            if (callback != null)
                callback.onReadAvailableSku(new HashMap());
            return;
        }

        BillingResponseHandler onProductDetailsResponseListener = null;

        // A null or empty id array adds no query; for example inapp {"no_ads"} with subs null
        // gives one query, so completion waits for a single response.
        if (inappSkus != null && inappSkus.length > 0) {
            List productList = new ArrayList();
            for (String sku : inappSkus) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
            queries.add(new Pair<>(BillingClient.ProductType.INAPP, productList));
        }

        if (subsSkus != null && subsSkus.length > 0) {
            List productList = new ArrayList();
            for (String sku : subsSkus) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
            }
            queries.add(new Pair<>(BillingClient.ProductType.SUBS, productList));
        }

        Log.v("BillingManager", BillingManager.getActivityPrefix(manager) + "readAvailableSku, inapp: " + Arrays.toString(inappSkus) + ", subs: " + Arrays.toString(subsSkus));

        // Without this return no query would be sent and callback would never be called.
        if (queries.isEmpty()) {
            if (callback != null)
                callback.onReadAvailableSku(new HashMap());
            return;
        }

        Pair productQuery;
        QueryProductDetailsParams queryProductDetailsParams;
        // The call in the for update clause runs after the body, so each query is sent with the
        // params and listener just built for its Pair.
        for (Iterator it = queries.iterator(); it.hasNext(); BillingManager.getBillingClient(manager).queryProductDetailsAsync(queryProductDetailsParams, onProductDetailsResponseListener)) {
            productQuery = (Pair) it.next();
            queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList((List) productQuery.second).build();
            // A new handler for each query carries its Pair, so the response can tell which
            // product type answered.
            onProductDetailsResponseListener = new BillingResponseHandler(this, productQuery);
        }
    }
}
