/*
 * Enum whose two constants carry fixed numeric codes returned by a(). toString prints the class
 * name, identity hash in hex, number and name, ending for example in "number=1
 * name=TRIGGERED_BY_END_CONNECTION>".
 */
package com.android.billingclient;

public enum v9 implements w6 {
    REASON_UNSPECIFIED(0),
    TRIGGERED_BY_END_CONNECTION(1);

    public final int a;

    v9(int number) {
        this.a = number;
    }

    @Override
    public final int a() {
        return this.a;
    }

    @Override
    public final String toString() {
        return "<" + v9.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.a + " name=" + name() + ">";
    }
}
