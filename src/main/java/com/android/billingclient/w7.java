/*
 * h5 subclass built over x7's shared default instance.
 */
package com.android.billingclient;

public final class w7 extends h5 {
    public w7() {
        super(x7.h());
    }
}
