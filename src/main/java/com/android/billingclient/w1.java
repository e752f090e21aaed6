/*
 * Timeout guard that leaves a finished or cancelled future alone when run. Otherwise it cancels
 * the future with interruption, logs a warning under the "BillingClient" tag and then runs the
 * second Runnable.
 */
package com.android.billingclient;

import java.util.concurrent.Future;

public final class w1 implements Runnable {
    public final Future a;
    public final Runnable b;

    public w1(Future future, Runnable runnable) {
        this.a = future;
        this.b = runnable;
    }

    @Override
    public final void run() {
        Future future = this.a;
        Runnable onTimeout = this.b;
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        future.cancel(true);
        n2.b("BillingClient", "Async task is taking too long, cancel it!");
        onTimeout.run();
    }
}
