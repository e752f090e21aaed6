package com.google.android.gms.measurement.internal;

/**
 * App class (not part of play-services-measurement): the handle Log.setAnalytics keeps; while it
 * is set, Log also reports its lines and exceptions to the crash service.
 */
public final class CrashReportingHandle {
    public final byte kind;

    public CrashReportingHandle(byte kind) {
        this.kind = kind;
    }
}
