/*
 * Names threads PlayBillingLibrary-1, PlayBillingLibrary-2 and so on, leaving all other settings
 * to the default factory. getAndIncrement gives concurrent calls distinct numbers.
 */
package com.android.billingclient;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class x1 implements ThreadFactory {
    public final ThreadFactory a = Executors.defaultThreadFactory();
    public final AtomicInteger b = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = this.a.newThread(runnable);
        thread.setName("PlayBillingLibrary-" + this.b.getAndIncrement());
        return thread;
    }
}
