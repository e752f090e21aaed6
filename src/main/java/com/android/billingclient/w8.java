/*
 * Abstract class declaring no members, usable only as a supertype.
 */
package com.android.billingclient;

public abstract class w8 {
}
