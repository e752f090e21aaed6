/*
 * h5 subclass built over wb's shared default instance; wb.j and wb's case 4 return these.
 */
package com.android.billingclient;

public final class vb extends h5 {
    public vb() {
        super(wb.h());
    }
}
