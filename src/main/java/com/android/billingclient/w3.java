/*
 * Enum of sources for the automatic service reconnection setting, numbered 0 to 4 and exposed
 * through w6.a(). toString gives the class name, identity hash, number and name.
 */
package com.android.billingclient;

public enum w3 implements w6 {
    AUTO_SERVICE_RECONNECTION_SOURCE_UNKNOWN(0),
    EXPLICIT_OPT_IN(1),
    EXPLICIT_OPT_OUT(2),
    SERVER_DEFAULT_ON(3),
    SERVER_DEFAULT_OFF(4);

    public final int a;

    w3(int number) {
        this.a = number;
    }

    @Override
    public final int a() {
        return this.a;
    }

    @Override
    public final String toString() {
        return "<" + w3.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.a + " name=" + name() + ">";
    }
}
