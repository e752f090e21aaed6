package net.lormelix.billing;

/**
 * Type of the listener that receives the updated purchases from BillingManager.
 */
public interface PurchaseSink {
}
