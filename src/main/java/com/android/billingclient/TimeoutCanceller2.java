/*
 * Runs one effective pass over an ab and its delegate future h. If the delegate reports done, its
 * value is stored into the ab through n.g_2.a; when a second isDone check fails, a listener b is
 * stored and attached instead, and an a found in the ab cancels the delegate. Otherwise the ab
 * gets a StackTraceFreeTimeoutException naming the delegate and how late the timer fired, and the
 * delegate is cancelled with interruption.
 */
package com.android.billingclient;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public final class TimeoutCanceller2 implements Runnable {
    /**
     * Cleared on the first run that finds a delegate, so later runs of the same instance do
     * nothing.
     */
    public ab future;

    public TimeoutCanceller2(ab timeoutFuture) {
        this.future = timeoutFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ab timeoutFuture = this.future;
        if (timeoutFuture != null) {
            com.google.common.util.concurrent.c0 delegate = timeoutFuture.h;
            if (delegate != null) {
                this.future = null;
                if (delegate.isDone()) {
                    // The delegate finished first: forward its outcome to the timeout future.
                    Object obj = timeoutFuture.a_3;
                    // Only an ab whose a_3 is still null receives the outcome; an existing value
                    // is just checked for a below.
                    if (obj == null) {
                        if (delegate.isDone()) {
                            Object value = g.a(delegate);
                            if (n.g_2.a(timeoutFuture, null, value)) {
                                g.a(timeoutFuture, false);
                            }
                            return;
                        }
                        b listener = new b(timeoutFuture, delegate);
                        if (n.g_2.a(timeoutFuture, null, listener)) {
                            try {
                                // If attaching throws, the stored listener is replaced by a d
                                // wrapping the error, or by d.b if building that d fails.
                                delegate.addListener(listener, o4.INSTANCE);
                            } catch (Throwable th) {
                                d failure;
                                try {
                                    failure = new d(th);
                                } catch (Exception | Error unused) {
                                    failure = d.b;
                                }
                                n.g_2.a(timeoutFuture, listener, failure);
                            }
                            return;
                        }
                        // The store was refused, so a_3 is re-read for the a check.
                        obj = timeoutFuture.a_3;
                    }
                    if (obj instanceof a) {
                        delegate.cancel(((a) obj).a);
                        return;
                    }
                    return;
                }
                // The timeout fired first: fail with a timeout and cancel the delegate.
                try {
                    Delayed delayed = timeoutFuture.i;
                    timeoutFuture.i = null;
                    String str = "Timed out";
                    String message;
                    try {
                        if (delayed != null) {
                            long toMillis = delayed.getDelay(TimeUnit.MILLISECONDS);
                            // Math.abs(Long.MIN_VALUE) stays negative, so that value becomes
                            // Long.MAX_VALUE; a getDelay of -25 becomes 25.
                            if (toMillis != Long.MIN_VALUE) {
                                toMillis = Math.abs(toMillis);
                            } else {
                                toMillis = Long.MAX_VALUE;
                            }
                            // Only lateness over 10 ms is reported: 25 gives "Timed out (timeout
                            // delayed by 25 ms after scheduled time)".
                            if (toMillis > 10) {
                                StringBuilder stringBuilder2 = new StringBuilder();
                                stringBuilder2.append(str);
                                stringBuilder2.append(" (timeout delayed by ");
                                stringBuilder2.append(toMillis);
                                str = " ms after scheduled time)";
                                stringBuilder2.append(str);
                                str = stringBuilder2.toString();
                            }
                        }
                        // Appending uses the delegate's toString; if building the message throws,
                        // the catch fails the ab with the text built so far and rethrows.
                        message = str + ": " + delegate;
                    } catch (Throwable th) {
                        StackTraceFreeTimeoutException timeoutException = new StackTraceFreeTimeoutException(str);
                        if (n.g_2.a(timeoutFuture, null, new d(timeoutException))) {
                            g.a(timeoutFuture, false);
                        }
                        throw th;
                    }
                    StackTraceFreeTimeoutException stackTraceFreeTimeoutException = new StackTraceFreeTimeoutException(message);
                    if (n.g_2.a(timeoutFuture, null, new d(stackTraceFreeTimeoutException))) {
                        g.a(timeoutFuture, false);
                    }
                } finally {
                    // Runs on every path of the timeout branch, including the rethrow, so the
                    // delegate is cancelled even when recording the timeout fails.
                    delegate.cancel(true);
                }
            }
        }
    }
}
