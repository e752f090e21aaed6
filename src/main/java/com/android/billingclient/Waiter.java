package com.android.billingclient;

public final class Waiter {
    public static final Waiter NONE = new Waiter(0);
    public volatile Thread thread;
    public volatile Waiter next;

    public Waiter() {
        a0.f.a(this, Thread.currentThread());
    }

    // Creates a waiter without registering the current thread.
    public Waiter(int unused) {
    }
}
