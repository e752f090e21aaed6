/*
 * Node pairing a Runnable with its Executor. c links nodes into a chain, and d is a shared node
 * with both fields null.
 */
package com.android.billingclient;

import java.util.concurrent.Executor;

public final class w {
    public static final w d = new w(null, null);
    public w c;
    public final Runnable a;
    public final Executor b;

    public w(Runnable runnable, Executor executor) {
        this.a = runnable;
        this.b = executor;
    }
}
