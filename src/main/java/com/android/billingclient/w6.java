/*
 * Supplies an int code; w4 writes this code for enum-typed fields passed as w6.
 */
package com.android.billingclient;

public interface w6 {
    int a();
}
