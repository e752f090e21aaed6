/*
 * Interface with no methods; implementing it adds no behaviour or state.
 */
package com.android.billingclient;

public interface Marker {
}
