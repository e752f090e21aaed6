/*
 * Refreshes the activity's subscription summary text from BillingParent whenever the available
 * SKUs arrive. It skips the update once the activity is finishing, and it ignores failures.
 */
package net.lormelix.notiarch;

import java.util.Map;

import net.lormelix.billing.BillingParent;

/**
 * Callback for available subscription SKUs. Updates the "your subscriptions" summary text.
 */
public final class BillingSkusCallback implements BillingParent.OnBillingAvailableSkus {

    public final APro activity;

    public BillingSkusCallback(APro activity) {
        this.activity = activity;
    }

    @Override
    public final void onBillingAvailableSkus(Map map) {
        if(activity.isFinishing())
            return;

        activity.subsDescView.setText(net.lormelix.billing.BillingParent.getOwnedSubscriptionsText());
    }

    @Override
    public final void onFailure(Exception e) {
    }
}
