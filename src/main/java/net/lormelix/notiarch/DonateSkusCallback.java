/*
 * Handles the result of a billing SKU query for the APro screen. Both callbacks first close the
 * loading dialog and stop there if the activity is finishing. On success, the purchase section is
 * shown with three subscription prices only when all three donate SKUs are present. A null, empty
 * or partial map, or a failure, instead shows the service-not-available text in billingCheckView.
 */
package net.lormelix.notiarch;

import android.view.View;

import java.util.Map;

import net.lormelix.billing.BillingParent;
import net.lormelix.util.DialogHelper;

public final class DonateSkusCallback implements BillingParent.OnBillingAvailableSkus {

    public final APro activity;

    public DonateSkusCallback(APro activity) {
        this.activity = activity;
    }

    @Override
    public final void onBillingAvailableSkus(Map skus) {
        DialogHelper.dismissLoading();
        APro activity = this.activity;
        // Users who already hold any subscription see neither the buy section nor the error
        // message.
        if (activity.isFinishing() || BillingParent.hasAnySubscription())
            return;

        if (skus == null || skus.isEmpty()) {
            activity.billingCheckView.setVisibility(View.VISIBLE);
            activity.billingCheckView.setText(BillingParent.serviceNotAvailableString());
            return;
        }

        // All three keys must be present; if only the 1m and 1y SKUs come back, for example, the
        // buttons stay hidden and the error text is shown.
        if (skus.containsKey("donate_subs_1m") && skus.containsKey("donate_subs_6m") && skus.containsKey("donate_subs_1y")) {
            activity.buySection.setVisibility(View.VISIBLE);
            activity.subs1Button.setText(BillingParent.getPriceForSku("donate_subs_1m"));
            activity.subs2Button.setText(BillingParent.getPriceForSku("donate_subs_6m"));
            activity.subs3Button.setText(BillingParent.getPriceForSku("donate_subs_1y"));
        } else {
            activity.billingCheckView.setVisibility(View.VISIBLE);
            activity.billingCheckView.setText(BillingParent.serviceNotAvailableString());
        }
    }

    @Override
    public final void onFailure(Exception e) {
        DialogHelper.dismissLoading();
        APro activity = this.activity;
        if (activity.isFinishing())
            return;

        // Unlike the empty-map path, a failure also shows a toast before the text is set.
        BillingParent.toastServiceNotAvailable();
        activity.billingCheckView.setVisibility(View.VISIBLE);
        activity.billingCheckView.setText(BillingParent.serviceNotAvailableString());
    }
}
