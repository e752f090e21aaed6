/*
 * Receives one product-details answer for a SkuReadTask, logs it, and forwards the list to the
 * task's addResult. The list is tagged with the type string held in the first slot of the pair the
 * task queried with.
 */
package net.lormelix.util.billing;

import androidx.core.util.Pair;

import com.android.billingclient.api.d_2;

import java.util.List;

import m.g_2;

import net.lormelix.util.Log;

class SkuReadCallback implements g_2 {
    final SkuReadTask task;
    final Pair typePair;

    SkuReadCallback(SkuReadTask task, Pair typePair) {
        this.task = task;
        this.typePair = typePair;
    }

    @Override
    public void a(d_2 result, List list) {
        Log.v("BillingManager", "readAvailableSku, queryProductDetailsAsync, " + typePair.first + ", onProductDetailsResponse, result: " + BillingManager.resultToStr(result) + ", list: " + list);
        // The type from the pair, not anything in the answer, tells the task which query finished.
        task.addResult((String) typePair.first, list);
    }
}
