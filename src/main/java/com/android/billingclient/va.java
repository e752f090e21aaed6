/*
 * Enum of subscription replacement modes, each carrying a numeric code from 0 to 8 that a()
 * returns through w6. toString shows the class name, identity hash, number and name rather than
 * the bare constant name, so code that needs the name must call name().
 */
package com.android.billingclient;

public enum va implements w6 {
    UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY(0),
    IMMEDIATE_WITH_TIME_PRORATION(1),
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE(2),
    IMMEDIATE_WITHOUT_PRORATION(3),
    DEFERRED_TO_NEXT_RECURRENCE(4),
    IMMEDIATE_AND_CHARGE_FULL_PRICE(5),
    IMMEDIATE_WITH_DEFERRED_REPLACEMENT(6),
    KEEP_EXISTING(7),
    CHARGE_FULL_PRICE_WITH_PRORATED_REFUND(8);

    public final int a;

    va(int number) {
        this.a = number;
    }

    @Override
    public final int a() {
        return this.a;
    }

    @Override
    public final String toString() {
        return "<" + va.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.a + " name=" + name() + ">";
    }
}
