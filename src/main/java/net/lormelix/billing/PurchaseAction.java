package net.lormelix.billing;

/**
 * Runs an acknowledge or consume step on the billing manager
 */
public final class PurchaseAction implements Runnable {
    public final BillingManager manager;
    public final String sku;
    public final byte action; //0 = acknowledge, otherwise consume

    public PurchaseAction(BillingManager manager, String sku, byte action) {
        this.action = action;
        this.manager = manager;
        this.sku = sku;
    }

    @Override
    public final void run() {
        if (action == 0)
            BillingManager.doAcknowledge(manager, sku);
        else
            BillingManager.doConsume(manager, sku);
    }
}
