/*
 * Reads product details for in-app and subscription ids and gives them to an OnReadAvailableSku
 * callback as one map. BillingManager queues it through executeServiceRequest. run checks the
 * client first, builds one query per non-empty id array, and sends each query with a
 * SkuReadCallback that calls addResult. addResult gathers the lists and calls the callback once
 * every queried type has answered.
 */
package net.lormelix.util.billing;

import androidx.core.util.Pair;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.lormelix.util.Log;

class SkuReadTask implements Runnable {
    final BillingManager manager;
    final BillingManager.OnReadAvailableSku callback;
    final String[] inappSkus;
    final String[] subsSkus;

    /**
     * Filled in run before any query is sent, so its size is the number of answers addResult waits
     * for.
     */
    private final List queries;
    private List skuDetails;
    private Set receivedTypes;

    SkuReadTask(BillingManager manager, BillingManager.OnReadAvailableSku callback, String[] skuINapp, String[] skuSubs) {
        this.manager = manager;
        this.callback = callback;
        inappSkus = skuINapp;
        subsSkus = skuSubs;
        queries = new ArrayList();
    }

    /**
     * Synchronized because each type's answer arrives separately; a null or empty list still
     * counts its type as answered.
     */
    synchronized void addResult(String type, List<f_2> skuDetails) {
        if(skuDetails != null && !skuDetails.isEmpty()) {
            if (this.skuDetails == null)
                this.skuDetails = new ArrayList<>();
            this.skuDetails.addAll(skuDetails);
        }

        if(receivedTypes == null)
            receivedTypes = new HashSet();
        receivedTypes.add(type);

        // Example: with both arrays given, queries has 2 entries, so the first answer only stores
        // its list and the second triggers the callback; with only one array, the first answer
        // finishes the read.
        if(receivedTypes.size() >= queries.size()) {
            Log.v("BillingManager", "readAvailableSku, finished");
            if (callback != null)
                callback.onReadAvailableSku(BillingManager.skuList2Map(this.skuDetails));
        }
    }

    @Override
    public void run() {
        // A non-zero code from this check reports an empty map and sends no queries.
        d_2 result = manager.billingClient.d("fff");
        if(result.b() != 0) {
            Log.e("BillingManager", "readAvailableSku, PRODUCT_DETAILS not supported, result: " + BillingManager.resultToStr(result));
            if (callback != null)
                callback.onReadAvailableSku(new HashMap<>());
            return;
        }

        // Each id becomes one product entry tagged "inapp"; the subs block below does the same
        // with "subs".
        if(inappSkus != null && inappSkus.length > 0) {
            List<g_2.b_2> productList = new ArrayList<>();
            for (String list : inappSkus)
                productList.add(g_2.b_2.a().b(list).c("inapp").a());
            queries.add(new Pair("inapp", productList));
        }

        if(subsSkus != null && subsSkus.length > 0) {
            List<g_2.b_2> productList = new ArrayList<>();
            for (String list : subsSkus)
                productList.add(g_2.b_2.a().b(list).c("subs").a());
            queries.add(new Pair("subs", productList));
        }

        Log.v("BillingManager", "readAvailableSku, inapp: " + Arrays.toString(inappSkus) + ", subs: " + Arrays.toString(subsSkus));

        // When both arrays are null or empty, the read finishes at once with an empty map.
        if(queries.isEmpty()) {
            if (callback != null)
                callback.onReadAvailableSku(new HashMap<>());
            return;
        }

        for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
            Pair pair = (Pair) iterator.next();
            manager.billingClient.h(g_2.a().b((List) pair.second).a(), new SkuReadCallback(this, pair));
        }
    }
}
