/*
 * TimeoutException that records no call stack: fillInStackTrace installs an empty trace, so
 * getStackTrace returns an empty array.
 */
package com.android.billingclient;

import java.util.concurrent.TimeoutException;

public final class StackTraceFreeTimeoutException extends TimeoutException {
    public StackTraceFreeTimeoutException(String str) {
        super(str);
    }

    @Override // java.lang.Throwable
    public final synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
