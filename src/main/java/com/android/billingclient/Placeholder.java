/*
 * Final class with no fields or methods, so it holds no state or behaviour.
 */
package com.android.billingclient;

public final class Placeholder {
}
