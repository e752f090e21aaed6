package com.google.firebase.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.lormelix.billing.BillingManager;
import net.lormelix.billing.BillingParent;
import net.lormelix.billing.BillingTask;
import net.lormelix.billing.PlayBillingProvider;
import net.lormelix.billing.PurchaseSink;
import net.lormelix.notiarch.APro;
import net.lormelix.util.Log;
import net.lormelix.util.LoggingEventListener;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * App callbacks (not a Firebase class), chosen by kind:
 * 24 = purchase sink of {@link PlayBillingProvider} (owner), 25 = billing change observer of
 * {@link APro} (owner), 26 = factory of the {@link LoggingEventListener} of each HTTP call.
 */
public final class g implements PurchaseSink, Observer<Object>, EventListener.Factory {
    private static final String TAG = "BillingPlay";

    public final byte kind;
    public final Object owner;

    /** Number of the next HTTP call, kind 26. */
    private static final AtomicLong nextCallNumber = new AtomicLong(1);

    public g(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public g(byte kind) {
        this(null, kind);
    }

    @Override //EventListener.Factory, kind 26
    public EventListener create(Call call) {
        return new LoggingEventListener(nextCallNumber.getAndIncrement(), System.nanoTime());
    }

    @Override //PurchaseSink, kind 24
    public void onBillingClientSetupFinished() {
        Log.v(TAG, ((PlayBillingProvider) owner).activityPrefix(null) + "onBillingClientSetupFinished");
    }

    /**
     * Billing could not be set up (for example it is unavailable on the device): nothing is
     * written, the app stays as it is (not premium, no subscription unless stored before).
     */
    @Override //PurchaseSink, kind 24
    public void onBillingSetupFinished(BillingResult result) {
        Log.w(TAG, ((PlayBillingProvider) owner).activityPrefix(null) + "onBillingSetupFinished, " + BillingManager.resultToStr(result));
    }

    /**
     * Verified purchases from the purchase flow or the owned purchases query: processed on the
     * main thread (acknowledge/consume, subscriptions, premium) by {@link BillingTask}.
     */
    @Override //PurchaseSink, kind 24
    public void onPurchasesUpdated(BillingManager manager, List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            Log.v(TAG, ((PlayBillingProvider) owner).activityPrefix(null) + "onPurchasesUpdated, no purchases");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new BillingTask(this, purchases, manager));
    }

    @Override //PurchaseSink, kind 24
    public void onConsumeFinished(BillingResult result, String purchaseToken) {
        Log.v(TAG, ((PlayBillingProvider) owner).activityPrefix(null) + "onConsumeFinished, " + BillingManager.resultToStr(result));
        Purchase purchase = PlayBillingProvider.skuLookup != null ? (Purchase) PlayBillingProvider.skuLookup.remove(purchaseToken) : null;
        if (BillingManager.resultIsOk(result) && purchase != null)
            BillingParent.sendBroadcastConsumed(purchase.getProducts());
    }

    /**
     * Kind 24: the owned purchases query answered for every product type. Stored subscriptions
     * that the answer no longer holds are removed; without an answer nothing changes.
     */
    public void M(List purchases) {
        Log.v(TAG, ((PlayBillingProvider) owner).activityPrefix(null) + "queryOwnedPurchases, finished: " + purchases);
        if (purchases == null)
            return;
        List<String> owned = new ArrayList<>();
        for (Object purchase : purchases) {
            String sku = BillingManager.firstNonEmptySku((Purchase) purchase);
            if (sku != null)
                owned.add(sku);
        }
        boolean changed = false;
        for (Map<String, Object> subscription : BillingParent.getOwnedSubscriptions()) {
            Object id = subscription.get(BillingParent.PRODUCT_ID);
            if (id != null && !owned.contains(id) && BillingParent.removeSubscriptionIfNeeded(subscription))
                changed = true;
        }
        if (changed)
            BillingParent.sendBroadcast(BillingParent.ACTION_SUBSCRIPTIONS_CHANGED);
    }

    @Override //Observer, kind 25
    public void onChanged(Object value) {
        APro activity = (APro) owner;
        Log.v("APro", "billingObserver, onChanged: " + value);
        if (!activity.isFinishing())
            activity.refreshView();
    }
}
