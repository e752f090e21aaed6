/*
 * Iterates the bytes of a from start index b_3 up to, but not including, c = start + size. Start 2
 * with size 3 yields indexes 2, 3 and 4, each boxed as a Byte. Past the end, next() calls
 * com.google.gson.internal.b.p() and returns null, and remove() is unsupported.
 */
package com.android.billingclient;

import java.util.Iterator;

public final class j3 implements Iterator {

    public final byte[] a;
    public int b_3;
    public final int c;

    public j3(byte[] bytes, int previous, int size) {
        this.a = bytes;
        this.b_3 = previous;
        this.c = previous + size;
    }

    @Override
    public final boolean hasNext() {
        return b_3 < c;
    }

    @Override
    public final Object next() {
        int i = b_3;
        if (i < c) {
            b_3 = i + 1;
            return a[i];
        }
        com.google.gson.internal.b.p();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
