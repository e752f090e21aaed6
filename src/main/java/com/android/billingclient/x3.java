/*
 * h5 subclass built over y3's shared default instance.
 */
package com.android.billingclient;

public final class x3 extends h5 {
    public x3() {
        super(y3.h());
    }
}
