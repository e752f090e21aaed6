/*
 * Connects to Google Play Billing, runs billing requests once the connection is ready, checks
 * purchase signatures and tracks which purchase tokens have been acknowledged or consumed. The
 * constructor builds the client through the parent class and registers this object as the purchase
 * listener. It then queues the sink's setup callback through executeServiceRequest, which runs a
 * request at once when connected or queues it and opens a single connection attempt. A successful
 * setup drains that queue. Library callbacks flow back through onPurchasesUpdated,
 * onAcknowledgePurchaseFinished and onConsumeFinished to the PurchaseSink. The static accessors at
 * the end give other classes of the package reach to this instance's private state and steps.
 */
package net.lormelix.billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Manages Google billing connection, security, purchases and skus
 */
public class BillingManager extends BillingManagerParent implements PurchasesUpdatedListener {
    @SuppressWarnings("unused")
    private final static String TAG = "BillingManager";

    /**
     * Requests waiting for a connection, drained first-in first-out in onBillingSetupFinished. The
     * contains check uses Runnable equality, which for lambdas is identity, so two separate
     * lambdas for the same work are both queued.
     */
    private final ConcurrentLinkedQueue<Runnable> runnablesToExecute = new ConcurrentLinkedQueue<>();
    private final PurchaseSink helperBillingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Set true only by a successful setup and false by a disconnect; executeServiceRequest reads
     * it to decide between running now and queueing.
     */
    private boolean isServiceConnected;
    /**
     * True while a startConnection call awaits its callback, so that many queued requests share
     * one connection attempt.
     */
    private boolean isStartingServiceConnection;
    /**
     * Product types in the order INAPP then SUBS, handed out through getTypes.
     */
    private static final String[] types = {BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS};
    private final String base64encodedPublicKey;
    /**
     * The four token sets are static, so they are shared by every BillingManager in the process. A
     * token sits in a "ToBe" set while its request is pending and moves to the matching "Was" set
     * only on an OK result.
     */
    private static final Set<String> tokensToBeConsumed = new HashSet<>();
    private static final Set<String> tokensWasConsumed = new HashSet<>();
    /**
     * Only read and written through the static accessors isQueryingOwnedPurchases and
     * setQueryingOwnedPurchases.
     */
    private boolean isQueryingOwnedPurchases;
    private static final Set<String> tokensToBeAcknowledged = new HashSet<>();
    private static final Set<String> tokensWasAcknowledged = new HashSet<>();

    public interface OnReadAvailableSku {
        void onReadAvailableSku(Map<String, ProductDetails> skuDetails);
    }

    /**
     * @param activity                          calling {@link Activity}
     * @param helperBillingUpdatesListener      {@link PurchaseSink} for billing updates
     * @param base64encodedPublicKey   public key used to verify purchase signatures
     */
    public BillingManager(Activity activity, PurchaseSink helperBillingUpdatesListener, String base64encodedPublicKey) {
        // The parent must store the activity before buildClient runs, because the client builder
        // is created from it.
        super(activity);
        Log.v(TAG, activityPrefix() + "construct, starting setup");
        this.base64encodedPublicKey = base64encodedPublicKey;
        this.helperBillingUpdatesListener = helperBillingUpdatesListener;
        // Passing this as the listener routes every purchase result from the library into
        // onPurchasesUpdated.
        billingClient = buildClient(this);
        // The sink hears about a finished setup only after a successful connection; a failed setup
        // reaches it through onBillingSetupFinished instead.
        executeServiceRequest(() -> helperBillingUpdatesListener.onBillingClientSetupFinished());
    }

    /**
     * @return string for {@link DiagnosticLog} to identify log messages from each activity instance
     */
    private String activityPrefix() {
        if (activity == null)
            return "";

        return activity.getClass().getSimpleName() + ": ";
    }

    /**
     * Runs a {@link Runnable} right away when the {@link BillingClient} is connected,<br>
     * otherwise queues it and starts the connection.
     * @param runnable {@link Runnable} - to be executed once connected
     */
    private void executeServiceRequest(Runnable runnable) {
        // When connected, the runnable runs synchronously on the caller's thread.
        if (isServiceConnected) {
            runnable.run();
        } else {
            if (runnable != null && !runnablesToExecute.contains(runnable))
                runnablesToExecute.add(runnable);

            // Returns at once if an attempt is already pending, so repeated requests do not stack
            // connection calls.
            startServiceConnection();   //Try to restart the connection on the next request
        }
    }

    /**
     * Start a connection to Google Play.
     */
    private void startServiceConnection() {
        if (isStartingServiceConnection)
            return;

        isStartingServiceConnection = true;
        Log.v(TAG, activityPrefix() + "startServiceConnection");
        billingClient.startConnection(new BillingClientStateListener() {    //holds a strong reference to this object
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Clearing the flag before anything else lets the next executeServiceRequest start
                // a new attempt after a failure. Runnables stay queued and run on a later
                // successful connection.
                isStartingServiceConnection = false;    //set to false first
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.v(TAG, activityPrefix() + "onBillingSetupFinished, OK");
                    // The loop rechecks isEmpty on each pass, so a runnable queued while draining
                    // also runs in this pass.
                    while (!runnablesToExecute.isEmpty()) {
                        final Runnable runnable = runnablesToExecute.poll();
                        if (runnable != null)
                            runnable.run();
                    }
                } else {
                    // On failure the queue is left untouched and nothing in it runs.
                    Log.e(TAG, activityPrefix() + "onBillingSetupFinished, " + resultToStr(billingResult));
                    if (helperBillingUpdatesListener != null)
                        helperBillingUpdatesListener.onBillingSetupFinished(billingResult);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, activityPrefix() + "onBillingServiceDisconnected");
                // No reconnect happens here; the next executeServiceRequest sees the flag false
                // and starts a new attempt.
                isServiceConnected = false;
            }
        });
    }

    /**
     * @param result result from Google Play
     * @return result as human readable String
     */
    public static String resultToStr(BillingResult result) {
        if (result == null)
            return "null";

        // For example, USER_CANCELED (code 1) with no debug message and sub code 0 gives "code: 1
        // (USER_CANCELED)", because resultSubResponse returns "" for sub code 0.
        String str = "code: " + result.getResponseCode() + " (";
        int responseCode = result.getResponseCode();
        str += switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.OK -> "OK";
            case BillingClient.BillingResponseCode.ERROR -> "ERROR";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE";
            // Codes not listed still show their number before the "UNKNOWN" name.
            default -> "UNKNOWN";
        };
        str += ")";
        if (!TextUtils.isEmpty(result.getDebugMessage()))
            str += ", msg: " + result.getDebugMessage();
        str += resultSubResponse(result);
        return str;
    }

    /**
     * @return whether {@link BillingResult#getResponseCode()} is {@link com.android.billingclient.api.BillingClient.BillingResponseCode#OK}
     */
    public static boolean resultIsOk(@Nullable BillingResult result) {
        if (result == null)
            return false;

        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query Google Play Billing for existing purchases.
     */
    public void queryOwnedPurchases() {
        Log.v(TAG, activityPrefix() + "queryOwnedPurchases");
        // The task receives this manager and, like any request, waits in the queue until the
        // connection is ready.
        executeServiceRequest(new QueryPurchasesTask(this));
    }

    /**
     * Checks the signature for a purchase.
     * @param signedData    Purchase getOriginalJson
     * @param signature     Purchase getSignature
     * @return whether the signature is valid
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // With a null or empty key, every purchase whose sku lacks the "android.test." prefix
        // fails verification. An IOException is also treated as an invalid signature.
        if (!TextUtils.isEmpty(base64encodedPublicKey)) {
            try {
                return Security.verifyPurchase(base64encodedPublicKey, signedData, signature);
            } catch (IOException e) {
                Log.e(TAG, activityPrefix() + "verifyValidSignature, Got an exception trying to validate a purchase", e);
                return false;
            }
        } else {
            Log.e(TAG, activityPrefix() + "verifyValidSignature, empty public key");
            return false;
        }
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(Activity activity, ProductDetails skuDetails, String oldSku) {
        executeServiceRequest(() -> launchPurchaseFlow(skuDetails, oldSku, activity));
    }

    /**
     * Launch the billing flow for the given product
     */
    private void launchPurchaseFlow(ProductDetails skuDetails, String oldSku, Activity activity) {
        // Nothing is launched while AppBase.isBillingOpen() reports true.
        if (AppBase.isBillingOpen())
            return;
        Log.v(TAG, activityPrefix() + "initiatePurchaseFlow, skuDetails: " + skuDetails + ", oldSku: " + oldSku);
        ArrayList<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        // One-time products need only their details, while subscriptions also need an offer token,
        // taken from the first offer. Any other product type leaves params empty, which the check
        // below logs and stops on. oldSku appears only in the log message.
        if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP))
            params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build());
        else if (skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            final List<ProductDetails.SubscriptionOfferDetails> subsDetailsList = skuDetails.getSubscriptionOfferDetails();
            if (subsDetailsList == null || subsDetailsList.isEmpty()) {
                Log.e(TAG, activityPrefix() + "initiatePurchaseFlow, subsDetails empty");
                return;
            }
            final ProductDetails.SubscriptionOfferDetails subsDetail = subsDetailsList.get(0);
            if (subsDetail == null) {
                Log.e(TAG, activityPrefix() + "initiatePurchaseFlow, subsDetail null");
                return;
            }
            params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).setOfferToken(subsDetail.getOfferToken()).build());
        }
        if (params.isEmpty()) {
            Log.e(TAG, activityPrefix() + "initiatePurchaseFlow, no products");
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params)
                .build();
        // The returned result is only logged; the purchase outcome itself arrives later through
        // onPurchasesUpdated.
        final BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        Log.v(TAG, activityPrefix() + "initiatePurchaseFlow, result: " + resultToStr(result));
    }

    /**
     * Read available SKUs from Google Play and report them to {@link OnReadAvailableSku#onReadAvailableSku(Map)}.
     */
    public void readAvailableSku(String[] inappSkus, String[] subsSkus, final OnReadAvailableSku listener) {
        executeServiceRequest(new SkuDetailsTask(this, listener, inappSkus, subsSkus));
    }

    /**
     * Acknowledge a purchase.
     */
    public void acknowledge(String token) {
        // Marking the token pending before queueing makes a second call for the same token, while
        // the first is queued or in flight, return here.
        if (tokensWasAcknowledged.contains(token) || tokensToBeAcknowledged.contains(token))
            return;
        tokensToBeAcknowledged.add(token);
        executeServiceRequest(() -> sendAcknowledge(token));
    }

    /**
     * Consume a purchase.
     */
    public void consume(String token) {
        // Same pending and done bookkeeping as acknowledge, using the consume sets.
        if (tokensWasConsumed.contains(token) || tokensToBeConsumed.contains(token))
            return;
        tokensToBeConsumed.add(token);
        executeServiceRequest(() -> sendConsume(token));
    }

    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        Log.v(TAG, activityPrefix() + "onPurchasesUpdated, result: " + resultToStr(result));
        // Non-OK results, including a user cancel, stop here, and the sink is not called.
        if (!resultIsOk(result))
            return;
        String sku;
        // A null or empty list is forwarded unchanged, so the sink may receive null.
        List<Purchase> verifiedPurchases = purchases;
        if (purchases != null && !purchases.isEmpty()) {
            verifiedPurchases = new ArrayList<>();
            for (Purchase purchase : purchases) {
                sku = firstNonEmptySku(purchase);
                // Test skus skip the signature check and are accepted as they are.
                if (sku != null && sku.startsWith("android.test.")) {
                    Log.v(TAG, activityPrefix() + "onPurchasesUpdated, WARNING, test sku: " + sku);
                    verifiedPurchases.add(purchase);
                    continue;
                }
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.e(TAG, activityPrefix() + "onPurchasesUpdated, signature is BAD, purchase: " + purchase);
                    // Purchases with a bad signature are dropped from the forwarded list without
                    // any other notice to the sink.
                    continue;
                }
                verifiedPurchases.add(purchase);
            }
        }
        helperBillingUpdatesListener.onPurchasesUpdated(BillingManager.this, verifiedPurchases);
    }

    /**
     * @param purchase {@link Purchase}
     * @return first sku that is not empty
     */
    public static String firstNonEmptySku(Purchase purchase) {
        if (purchase == null)
            return null;
        // Returns null for an empty product list. Otherwise the loop keeps the first non-empty
        // entry, so ["", "gold", "silver"] gives "gold".
        final List<String> skus = purchase.getProducts();
        if (skus.isEmpty())
            return null;
        String sku = null;
        for (String skuItem : skus) {
            if (!TextUtils.isEmpty(skuItem)) {
                if (sku == null)
                    sku = skuItem;
            }
        }
        return sku;
    }

    /**
     * Handle a callback that purchases were acknowledged.
     */
    private void onAcknowledgePurchaseFinished(String token, BillingResult result) {
        Log.v(TAG, activityPrefix() + "acknowledge, onAcknowledgePurchaseResponse, token: " + token + ", result: " + resultToStr(result));
        if (resultIsOk(result)) {
            // A failed result leaves the token out of the done set, and the removal below then
            // frees it, so a later acknowledge call with the same token sends it again.
            tokensWasAcknowledged.add(token);
        }
        tokensToBeAcknowledged.remove(token);
    }

    /**
     * Handle a callback that purchases were consumed.
     */
    private void onConsumeFinished(String token, BillingResult result, String purchaseToken) {
        // Same bookkeeping as for acknowledgement; the sink is told of every consume result, OK or
        // not.
        if (resultIsOk(result)) {
            tokensWasConsumed.add(token);
        }
        tokensToBeConsumed.remove(token);
        // purchaseToken is the token the library passed back, while token is the one this manager
        // sent.
        helperBillingUpdatesListener.onConsumeFinished(result, purchaseToken);
    }

    /**
     * Calls the acknowledge logic for the provided purchase.
     */
    private void sendAcknowledge(String token) {
        Log.v(TAG, activityPrefix() + "acknowledge: " + token);
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token);
        AcknowledgePurchaseParams params = builder.build();
        // The library calls the lambda when acknowledgement finishes, and the captured token ties
        // the result back to its pending entry.
        billingClient.acknowledgePurchase(params, result -> onAcknowledgePurchaseFinished(token, result));
    }
    /**
     * Calls the consume logic for the provided purchase.
     */
    private void sendConsume(String token) {
        Log.v(TAG, activityPrefix() + "consume: " + token);
        ConsumeParams.Builder builder = ConsumeParams.newBuilder().setPurchaseToken(token);
        ConsumeParams params = builder.build();
        billingClient.consumeAsync(params, (result, purchaseToken) -> onConsumeFinished(token, result, purchaseToken));
    }

    /**
     * Clean up the BillingClient instance.<br>
     * After this, the instance should not be used.
     */
    public void destroy() {
        Log.v(TAG, activityPrefix() + "destroy");
        // The connection is ended only when the client reports ready. Queued runnables are not
        // cleared.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
    }

    /**
     * Converts {@link ProductDetails} list to Map of sku string and {@link ProductDetails}
     */
    @SuppressWarnings("unused")
    private static Map<String, ProductDetails> skuList2Map(List<ProductDetails> skuDetailsList) {
        // Each product is keyed by its id, and a duplicate id keeps the later entry. A null or
        // empty list gives an empty map.
        Map<String, ProductDetails> result = new HashMap<>();
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            for (ProductDetails d : skuDetailsList) {
                result.put(d.getProductId(), d);
            }
        }
        return result;
    }

    /**
     * Static access for the billing tasks and response listeners of this package.
     */
    public static String getActivityPrefix(BillingManager manager) {
        // These static methods give other classes of the package access to private members of a
        // given manager.
        return manager.activityPrefix();
    }

    public static BillingClient getBillingClient(BillingManager manager) {
        return manager.billingClient;
    }

    public static boolean isQueryingOwnedPurchases(BillingManager manager) {
        return manager.isQueryingOwnedPurchases;
    }

    public static void setQueryingOwnedPurchases(BillingManager manager, boolean querying) {
        manager.isQueryingOwnedPurchases = querying;
    }

    public static String[] getTypes() {
        // Returns the shared static array itself, not a copy.
        return types;
    }

    public static PurchaseSink getHelperBillingUpdatesListener(BillingManager manager) {
        return manager.helperBillingUpdatesListener;
    }

    public static Map<String, ProductDetails> toSkuMap(List<ProductDetails> skuDetailsList) {
        return skuList2Map(skuDetailsList);
    }

    /**
     * Calls sendAcknowledge directly, without the token sets or the connection queue that
     * acknowledge uses.
     */
    public static void doAcknowledge(BillingManager manager, String token) {
        manager.sendAcknowledge(token);
    }

    /**
     * Calls sendConsume directly, without the token sets or the connection queue that consume
     * uses.
     */
    public static void doConsume(BillingManager manager, String token) {
        manager.sendConsume(token);
    }

    public static void onAcknowledgeResult(BillingManager manager, String token, BillingResult result) {
        manager.onAcknowledgePurchaseFinished(token, result);
    }

    public static void onConsumeResult(BillingManager manager, String token, BillingResult result, String purchaseToken) {
        manager.onConsumeFinished(token, result, purchaseToken);
    }

    public static void doInitiatePurchaseFlow(BillingManager manager, ProductDetails skuDetails, String oldSku, Activity activity) {
        // Launches at once, without waiting for a connection the way initiatePurchaseFlow does.
        manager.launchPurchaseFlow(skuDetails, oldSku, activity);
    }
}
