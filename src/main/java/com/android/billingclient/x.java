/*
 * Performs s's atomic operations on a0 futures and z waiter nodes through five field updaters
 * supplied by the caller. They cover a waiter's thread and next link, and the future's waiters,
 * listeners and value fields. Thread and link writes use lazySet, an ordered store without a full
 * fence, and the three compare-and-set methods share one retry loop.
 */
package com.android.billingclient;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class x extends s {
    public final AtomicReferenceFieldUpdater a;
    public final AtomicReferenceFieldUpdater b;
    public final AtomicReferenceFieldUpdater c;
    public final AtomicReferenceFieldUpdater d;
    public final AtomicReferenceFieldUpdater e;

    public x(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater,
            AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater listenersUpdater,
            AtomicReferenceFieldUpdater valueUpdater) {
        this.a = threadUpdater;
        this.b = nextUpdater;
        this.c = waitersUpdater;
        this.d = listenersUpdater;
        this.e = valueUpdater;
    }

    @Override
    public final boolean a(a0 future, z expected, z update) {
        AtomicReferenceFieldUpdater updater = this.c;
        do {
            // The loop repeats while the field still reads as expected and returns false once it
            // reads anything else. A value slot already holding another object makes the update
            // fail without retrying.
            if (updater.compareAndSet(future, expected, update)) {
                return true;
            }
        } while (updater.get(future) == expected || updater.get(future) == expected);
        return false;
    }

    @Override
    public final void a(z waiter, z next) {
        // lazySet stores the link in order, but other threads may observe it later than with a
        // volatile write.
        this.b.lazySet(waiter, next);
    }

    @Override
    public final void a(z waiter, Thread thread) {
        this.a.lazySet(waiter, thread);
    }

    @Override
    public final boolean a(a0 future, w expected, w update) {
        AtomicReferenceFieldUpdater updater = this.d;
        do {
            if (updater.compareAndSet(future, expected, update)) {
                return true;
            }
        } while (updater.get(future) == expected || updater.get(future) == expected);
        return false;
    }

    @Override
    public final boolean a(a0 future, Object expected, Object update) {
        AtomicReferenceFieldUpdater updater = this.e;
        do {
            if (updater.compareAndSet(future, expected, update)) {
                return true;
            }
        } while (updater.get(future) == expected || updater.get(future) == expected);
        return false;
    }
}
