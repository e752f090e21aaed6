/*
 * Wraps a billing client for one Activity: the constructor builds the client with this object as
 * its purchase listener and queues a first request that reports readiness and then queries owned
 * purchases. Every request goes through executeServiceRequest, which runs it at once when
 * connected, or otherwise queues it and starts a single connection attempt; the setup callback
 * drains the queue on a code 0 result. Purchase lists pass through verifiedPurchases before they
 * reach the BillingUpdatesListener. Acknowledge and consume calls are deduplicated per token
 * through static sets that all instances share, so a token that succeeded is not sent again while
 * the process lives.
 */
package net.lormelix.util.billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m.i_2;
import m.j;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Wrapper class for Google Play Billing Lib
 */
@Keep
public class BillingManager implements i_2 {
    private final static String TAG = "BillingManager";

    /**
     * Static, so each constructor call replaces it for every instance; verifyValidSignature throws
     * while it still contains the placeholder text.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";//required from constructor

    /**
     * Product types queried by queryOwnedPurchases; its length is the number of per-type answers
     * that must arrive before owned purchases are reported.
     */
    private final static String[] types = new String[]{"inapp", "subs"};

    final a_2 billingClient;
    /**
     * Filled by executeServiceRequest and emptied in insertion order once setup reports code 0;
     * after a failed setup the requests stay queued for the next attempt.
     */
    private final List<Runnable> runnablesToExecute = new ArrayList<>();//Queue
    private boolean isServiceConnected;
    /**
     * Keeps overlapping requests to one connection attempt; both the setup and the disconnect
     * callbacks clear it.
     */
    private boolean isStartingServiceConnection;
    private final BillingUpdatesListener helperBillingUpdatesListener;
    private final Activity activity;

    /**
     * Set while an owned-purchase query is collecting answers, so a second query that runs
     * meanwhile returns without querying.
     */
    private boolean isQueryingOwnedPurchases;

    /**
     * Tokens with a consume request still pending; together with tokensWasConsumed they make
     * consume skip repeated calls for the same token.
     */
    private final static Set<String> tokensToBeConsumed = new HashSet<>();//are currently processing while onConsumeResponse is called
    private final static Set<String> tokensWasConsumed = new HashSet<>();

    /**
     * Pending and completed sets for acknowledge, used the same way as the consume sets; only a
     * code 0 answer moves a token into tokensWasAcknowledged.
     */
    private final static Set<String> tokensToBeAcknowledged = new HashSet<>();
    private final static Set<String> tokensWasAcknowledged = new HashSet<>();

    /**
     * onBillingReady fires from the first queued request after connecting, onPurchasesUpdated2
     * gets verified purchases on a code 0 update, onOwnedPurchases gets verified owned purchases
     * once every type has answered, and onConsumed gets each consume outcome, failures included.
     */
    public interface BillingUpdatesListener {
        void onBillingReady(BillingManager billingManager);
        void onPurchasesUpdated2(BillingManager billingManager, @Nullable List<Purchase> purchases);
        void onOwnedPurchases(List<Purchase> purchases);
        void onConsumed(String token, com.android.billingclient.api.d_2 result);
    }

    /**
     * Constructor - Begins the setting up Billing Library and making the connection to Google Play
     * @param activity activity
     * @param updatesListener Listener for purchase updates
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, @NonNull String appPublicKey) {
        Log.v(TAG, "construct, starting setup");
        // Stored before anything can verify, because the queued owned-purchase query ends in
        // verifyValidSignature.
        BASE_64_ENCODED_PUBLIC_KEY = appPublicKey;

        this.activity = activity;
        helperBillingUpdatesListener = updatesListener;
        // This object is passed to the client builder, and onPurchasesUpdated is the listener
        // method it overrides.
        billingClient = a_2.g(activity)
                .d(this)
                .b()
                .a();
        // Queued rather than run, since the client is not connected yet; onBillingReady is
        // reported before the owned-purchase query starts.
        executeServiceRequest(() -> {
            helperBillingUpdatesListener.onBillingReady(this);
            queryOwnedPurchases();
        });
    }

    /**
     * Runs the request at once when connected; otherwise it queues the request and asks for a
     * connection, which does nothing if an attempt is already running. The contains check matches
     * only the same Runnable object, so two separate lambdas doing the same work are both queued.
     */
    private void executeServiceRequest(Runnable runnable) {
        if(isServiceConnected) {
            runnable.run();
        } else {
            if(runnable != null && !runnablesToExecute.contains(runnable))
                runnablesToExecute.add(runnable);

            startServiceConnection();
        }
    }

    /**
     * Returns the first product id that is neither null nor empty, for example "gold" from ["",
     * "gold"]. It returns null when the purchase is null, the list is empty, or every id is empty.
     */
    @Nullable
    public static String firstNonEmptySku(Purchase purchase) {
        if(purchase == null)
            return null;

        java.util.List<String> products = purchase.b();
        if (products.isEmpty())
            return null;

        for (String id : products)
            if(!TextUtils.isEmpty(id))
                return id;

        return null;
    }

    /** Handy method to get human readable result info for debug */
    public static String resultToStr(@Nullable com.android.billingclient.api.d_2 result) {
        // A null result gives the literal "null"; otherwise the text is "code: N (NAME)" plus ",
        // msg: ..." when the message is not empty. For example, code 7 with no message gives
        // "code: 7 (ITEM_ALREADY_OWNED)", and a code without a case, such as 9, prints UNKNOWN.
        if(result == null)
            return "null";

        String ret = "code: " + result.b() + " (";

        switch (result.b()) {
            case 0:
                ret += "OK";
                break;
            case 1:
                ret += "USER_CANCELED";
                break;
            case 2:
                ret += "SERVICE_UNAVAILABLE";
                break;
            case 3:
                ret += "BILLING_UNAVAILABLE";
                break;
            case 4:
                ret += "ITEM_UNAVAILABLE";
                break;
            case 5:
                ret += "DEVELOPER_ERROR";
                break;
            case 6:
                ret += "ERROR";
                break;
            case 7:
                ret += "ITEM_ALREADY_OWNED";
                break;
            case 8:
                ret += "ITEM_NOT_OWNED";
                break;
            case -1:
                ret += "SERVICE_DISCONNECTED";
                break;
            case 12:
                ret += "NETWORK_ERROR";
                break;
            case -2:
                ret += "FEATURE_NOT_SUPPORTED";
                break;
            case -3:
                ret += "SERVICE_TIMEOUT";
                break;
            default:
                ret += "UNKNOWN";
        }
        return ret + ")" + (TextUtils.isEmpty(result.a()) ? "" : ", msg: " + result.a());
    }

    /** If you want to check ProductDetails by string quickly */
    @Keep
    public interface OnReadAvailableSku {
        /**
         * From the callers shown the map is never null; it is empty when nothing was read or the
         * read could not start.
         */
        void onReadAvailableSku(@NonNull Map<String, f_2> cacheSkuDetails);
    }

    /** Builds a hash map from sku list for faster read */
    @NonNull
    static Map<String, f_2> skuList2Map(List<f_2> skuDetails) {
        // Returns a new map keyed by each detail's c(); when two details share a key, the later
        // one in list order wins.
        Map<String, f_2> ret = new HashMap<>();
        if (skuDetails == null || skuDetails.isEmpty())
            return ret;
        for (f_2 skuDetail : skuDetails)
            ret.put(skuDetail.c(), skuDetail);
        return ret;
    }

    /** Starts the BillingClient connection to the Google playstore   */
    private void startServiceConnection() {
        // Only one attempt runs at a time; either callback clears the flag, so a later request can
        // retry after a failure or a disconnect.
        if(isStartingServiceConnection)
            return;
        isStartingServiceConnection = true;

        Log.v(TAG, "startServiceConnection");
        billingClient.j(new m.c_2() {
            /**
             * Callback when the connection to the Play Store setup is finished, from here we run the queued requests
             */
            @Override
            public void a(@NonNull com.android.billingclient.api.d_2 result) {
                // Cleared first, so a failed setup leaves the manager able to try again on the
                // next request.
                isStartingServiceConnection = false;
                // A non-zero code leaves isServiceConnected false and the queued requests in
                // place.
                if(result.b() != 0) {
                    Log.e(TAG, "startServiceConnection, onBillingSetupFinished, result: " + resultToStr(result));
                } else {
                    Log.v(TAG, "startServiceConnection, onBillingSetupFinished, CONNECTED");
                    isServiceConnected = true;
                    if(!runnablesToExecute.isEmpty())
                        for (Iterator<Runnable> iterator = runnablesToExecute.iterator(); iterator.hasNext(); ) {
                            iterator.next().run();
                            iterator.remove();
                        }
                }
            }

            /**
             * Callback when we are disconnected
             */
            @Override
            public void b() {
                // Nothing here reconnects by itself; the next executeServiceRequest queues its
                // request and starts a new connection.
                isServiceConnected = false;
                isStartingServiceConnection = false;
                Log.v(TAG, "startServiceConnection, onBillingServiceDisconnected");
            }
        });
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // A key that still holds the placeholder counts as a setup error and throws rather than
        // returning false, which ends verifiedPurchases for the whole list.
        if(BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("verifyValidSignature, Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        } else {
            try {
                return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
            } catch (IOException e) {
                Log.e(TAG, "verifyValidSignature, Got an exception trying to validate a purchase: " + e);
                return false;
            }
        }
    }

    /**
     * Returns the purchases whose signature matches the app's public key (test skus are kept as they are)
     */
    @Nullable
    private List<Purchase> verifiedPurchases(@Nullable List<Purchase> purchases) {
        // A null list stays null instead of becoming empty, so listeners can tell no list from an
        // empty one.
        if(purchases == null)
            return null;

        List<Purchase> ret = new ArrayList<>();
        for (Purchase purchase : purchases) {
            String sku = firstNonEmptySku(purchase);
            // Ids starting with "android.test." skip the signature check. Any other purchase is
            // kept only when verifyValidSignature accepts purchase.a() with signature
            // purchase.e(); otherwise it is dropped with an error log.
            if(sku != null && sku.startsWith("android.test.")) {
                Log.v(TAG, "onPurchasesUpdated, WARNING, test sku: " + sku);
                ret.add(purchase);
            } else if(!verifyValidSignature(purchase.a(), purchase.e())) {
                Log.e(TAG, "onPurchasesUpdated, signature is BAD, purchase: " + purchase);
            } else {
                ret.add(purchase);
            }
        }
        return ret;
    }

    /**
     * Skips a token that is pending or already acknowledged with code 0. The token is marked
     * pending before the request is queued, so repeat calls made while disconnected are skipped
     * too.
     */
    public void acknowledge(final String token) {
        if(tokensWasAcknowledged.contains(token) || tokensToBeAcknowledged.contains(token))
            return;

        tokensToBeAcknowledged.add(token);
        executeServiceRequest(() -> {
            Log.v(TAG, "acknowledge: " + token);
            m.a_2 acknowledgePurchaseParams = m.a_2.b()
                    .b(token)
                    .a();
            billingClient.a(
                    acknowledgePurchaseParams,
                    result -> {
                        Log.v(TAG, "acknowledge, onAcknowledgePurchaseResponse, token: " + token + ", result: " + resultToStr(result));
                        // Any code other than 0 just drops the token from the pending set, so a
                        // later call sends it again.
                        if (result.b() == 0)
                            tokensWasAcknowledged.add(token);
                        tokensToBeAcknowledged.remove(token);
                    });
        });
    }

    /** Consume this item. Items can't be bought more than once if not consumed first */
    public void consume(@NonNull final String purchaseToken) {
        // Same rules as acknowledge: a pending token or one already consumed with code 0 is
        // ignored, and it is marked pending before any connection exists.
        if(tokensWasConsumed.contains(purchaseToken) || tokensToBeConsumed.contains(purchaseToken))
            return;

        tokensToBeConsumed.add(purchaseToken);
        executeServiceRequest(() -> {
            Log.v(TAG, "consume: " + purchaseToken);
            m.d_2 consumeParams = m.d_2.b()
                    .b(purchaseToken)
                    .a();

            billingClient.b(consumeParams, (result, purchaseToken1) -> {
                if (result.b() == 0) {
                    tokensWasConsumed.add(purchaseToken);
                }
                tokensToBeConsumed.remove(purchaseToken);
                // The listener hears every outcome, failures included, with the token that the
                // response callback passes back.
                helperBillingUpdatesListener.onConsumed(purchaseToken1, result);
            });
        });
    }

    /**
     * Ends the client only when its e() check returns true; the queued requests and the static
     * token sets are left as they are.
     */
    public void destroy() {
        Log.v(TAG, "destroy");
        if (billingClient != null && billingClient.e())
            billingClient.c();
    }

    /**
     * Start purchase flow (opens a dialog) for an in-app product or a subscription
     * @param skuDetails sku item that is being bought
     * @param oldSku previous sku, only logged
     */
    public void initiatePurchaseFlow(final f_2 skuDetails, String oldSku)
    {
        // The AppBase.isBillingStarted() check happens when the request runs, which may come after
        // a connection finishes rather than at call time.
        executeServiceRequest(() -> {
            if (AppBase.isBillingStarted()) {
                return;
            }
            Log.v(TAG, "initiatePurchaseFlow, skuDetails: " + skuDetails + ", oldSku: " + oldSku);

            List<c_2.b_2> productDetailsParamsList = new ArrayList<>();
            c_2.b_2.a_2 productDetailsParams;
            // In-app items need only the product details; oldSku plays no part in the flow.
            if(skuDetails.d().equals("inapp")) {//INAPP | oldSku ignore
                productDetailsParams = c_2.b_2.a().c(skuDetails);
                productDetailsParamsList.add(productDetailsParams.a());
            } else if(skuDetails.d().equals("subs")) {//SUBS | SubscriptionOfferDetails
                List<f_2.e_2> subsDetails = skuDetails.e();
                if (subsDetails == null || subsDetails.isEmpty()) {
                    Log.e(TAG, "initiatePurchaseFlow, subsDetails empty");
                    return;
                }
                // Subscriptions use the first entry of skuDetails.e() and pass its a() to the
                // params builder; an empty list or a null first entry ends the flow with only a
                // log.
                f_2.e_2 subsDetail = subsDetails.get(0);
                if (subsDetail == null) {
                    Log.e(TAG, "initiatePurchaseFlow, subsDetail null");
                    return;
                }
                productDetailsParams = c_2.b_2.a().c(skuDetails).b(subsDetail.a());
                productDetailsParamsList.add(productDetailsParams.a());
            }

            // The list is empty here when d() is neither "inapp" nor "subs".
            if(productDetailsParamsList.isEmpty()) {
                Log.e(TAG, "initiatePurchaseFlow, no products");
                return;
            }
            c_2 purchaseParams = c_2.a()
                    .b(productDetailsParamsList)
                    .a();
            billingClient.f(activity, purchaseParams);
        });
    }

    /**
     * Handle a result from purchasesUpdated
     */
    @Override
    public void onPurchasesUpdated(@NonNull com.android.billingclient.api.d_2 result, @Nullable List<Purchase> purchases) {
        Log.v(TAG, "onPurchasesUpdated, result: " + resultToStr(result));
        // Only code 0 reaches the listener; cancellation (1) and every error code are logged above
        // and then dropped.
        switch (result.b()) {
            case 0:
                helperBillingUpdatesListener.onPurchasesUpdated2(this, verifiedPurchases(purchases));
                break;
            case 1:
                break;
            default:
                break;
        }
    }

    /**
     * Query (async) for owned purchases of subscriptions and in-app products
     * and pass them to onPurchasesUpdated and helperBillingUpdatesListener
     */
    public void queryOwnedPurchases() {
        Log.v(TAG, "queryOwnedPurchases");
        // Each call makes a fresh Runnable with its own purchases and completedTypes, so one
        // query's answers never mix with another's.
        executeServiceRequest(new Runnable() {
            private List<Purchase> purchases;
            private Set completedTypes;
            @Override
            public void run() {
                // If another query is still collecting answers, this one ends here and reports
                // nothing.
                if(isQueryingOwnedPurchases)
                    return;
                isQueryingOwnedPurchases = true;

                // Sends one async query per entry in types, and each answer goes to onTypeResult
                // with the type it was sent for.
                for (String type : types) {
                    billingClient.i(j.a().b(type).a(), (result, list) -> onTypeResult(type, result, list));
                }
            }

            private void onTypeResult(String type, com.android.billingclient.api.d_2 result, List<Purchase> list) {
                Log.v(TAG, "queryOwnedPurchases, " + type + ", result: " + resultToStr(result) + ", list: " + list);
                addResult(type, list);
            }

            // Synchronized because answers arrive separately; purchases stays null when no type
            // returned any, and verifiedPurchases passes that null on.
            private synchronized void addResult(String resultType, List<Purchase> list2) {
                if(list2 != null && !list2.isEmpty()) {
                    if (purchases == null)
                        purchases = new ArrayList<>();

                    purchases.addAll(list2);
                }

                if(completedTypes == null)
                    completedTypes = new HashSet();
                completedTypes.add(resultType);

                // Example: after "inapp" answers, completedTypes holds 1 of 2 entries and nothing
                // fires; the "subs" answer brings it to 2 and both reports go out. A type that
                // answers twice still counts once.
                if(completedTypes.size() >= types.length) {
                    //fire simulated OK result, so it might handle same as purchases update outside the manager
                    onPurchasesUpdated(com.android.billingclient.api.d_2.c().c(0).a(), purchases);
                    helperBillingUpdatesListener.onOwnedPurchases(verifiedPurchases(purchases));
                    // Cleared only after both reports, so a query that runs in between returns
                    // early.
                    isQueryingOwnedPurchases = false;
                }
            }
        });
    }

    /**
     * Read available SKUs from Google Play, the result is passed to the callback
     */
    public void readAvailableSku(String[] skuINapp, String[] skuSubs, OnReadAvailableSku callback) {
        // Each call makes a new SkuReadTask, so separate reads keep separate results.
        executeServiceRequest(new SkuReadTask(this, callback, skuINapp, skuSubs));
    }
}
