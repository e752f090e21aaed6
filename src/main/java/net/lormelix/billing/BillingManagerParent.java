package net.lormelix.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

/**
 * Base for {@link BillingManager}: holds the activity, builds the {@link BillingClient}
 * and reads results of product details queries.
 */
public class BillingManagerParent {
    protected final Activity activity;

    public BillingManagerParent(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts {@link Object} that is in fact {@link QueryProductDetailsResult} to
     * List&lt;{@link ProductDetails}&gt;
     * @param object that is in fact {@link QueryProductDetailsResult}
     * @return List&lt;{@link ProductDetails}&gt; or null
     */
    @SuppressWarnings("unused")
    @Nullable
    public static List<ProductDetails> getListFromQueryProductDetailsAsync(Object object) {
        if (object instanceof QueryProductDetailsResult) {
            QueryProductDetailsResult queryProductDetailsResult = (QueryProductDetailsResult) object;
            return queryProductDetailsResult.getProductDetailsList();
        } else
            return null;
    }

    @SuppressWarnings({"unused", "unchecked", "rawtypes"})
    @Nullable
    public static List<Object> getUnfetchedFromQueryProductDetailsAsync(Object object) {
        if (object instanceof QueryProductDetailsResult) {
            QueryProductDetailsResult queryProductDetailsResult = (QueryProductDetailsResult) object;
            return (List<Object>) (List) queryProductDetailsResult.getUnfetchedProductList();
        } else
            return null;
    }

    /**
     * @return sub response code name of the result, prefixed for appending to the result string,
     * or "" if not available
     */
    public static String resultSubResponse(BillingResult result) {
        if (result != null) {
            String subResponse;
            switch (result.getOnPurchasesUpdatedSubResponseCode()) {
                case 1:
                    subResponse = "PAYMENT_DECLINED_DUE_TO_INSUFFICIENT_FUNDS";
                    break;
                case 2:
                    subResponse = "USER_INELIGIBLE";
                    break;
                case 0:
                    return "";
                default:
                    return ", sub code: " + result.getOnPurchasesUpdatedSubResponseCode();
            }
            return ", sub: " + subResponse;
        } else
            return "";
    }

    public BillingClient buildClient(BillingManager billingManager) {
        return BillingClient.newBuilder(activity)
                .setListener(billingManager)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }
}
