/*
 * Updates the premium screen once the billing SKU list arrives: it hides the wait view and shows
 * either the buy view with the no_ads price or the error view.
 */
package net.lormelix.notiarch;

import android.view.View;

import java.util.Map;

import net.lormelix.billing.BillingParent;

/**
 * Called after successful or failed loading of available skus.
 */
public final class PremiumSkusListener implements BillingParent.OnBillingAvailableSkus {
    private final APremium premiumActivity;

    public PremiumSkusListener(APremium premiumActivity) {
        this.premiumActivity = premiumActivity;
    }

    @Override
    public void onBillingAvailableSkus(Map skusAvailable) {
        // Results can arrive while the screen is closing, and the views are then left untouched.
        if(premiumActivity.isFinishing())
            return;

        // Only the no_ads entry matters; a map without it is shown the same way as a failed load.
        Map skuNoAdsDetails = (Map)skusAvailable.get("no_ads");
        if(skuNoAdsDetails != null) {
            premiumActivity.waitView.setVisibility(View.GONE);
            premiumActivity.buyView.setVisibility(View.VISIBLE);
            premiumActivity.inappPriceView.setText(BillingParent.getPriceForSku("no_ads"));
        }else{
            premiumActivity.waitView.setVisibility(View.GONE);
            premiumActivity.errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailure(Exception e) {
        premiumActivity.waitView.setVisibility(View.GONE);
        premiumActivity.errorView.setVisibility(View.VISIBLE);
    }
}
