package net.lormelix.billing;

import android.app.Activity;

/**
 * Class to set up the billing usage
 */
public abstract class BillingSetup extends BillingParent {

    /**
     * Billing setup
     */
    public static void setUpBilling(Activity activity) {
        //List of non-consumable products, which are offered in the application
        appSkusNonConsumable(new String[]{
                "no_ads",
        });

        //No consumable products are offered in the application
        appSkusConsumable(null);

        //List of subscriptions, which are offered in the application
        appSkusSubs(new String[]{
                "donate_subs_1m",
                "donate_subs_6m",
                "donate_subs_1y",
        });

        //Non-consumable products are the premium products
        appSkusPremium(appSkusNonConsumable());

        setBillingProvider(new PlayBillingProvider(activity));
    }
}
