/*
 * StrictMode thread-policy listener that logs a violation only when its stack trace passes through
 * net.lormelix code, using the filtered trace from AppBase.
 */
package net.lormelix.util;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import androidx.annotation.Nullable;

public final class ThreadViolationListener implements StrictMode.OnThreadViolationListener{

    @Override
    public final void onThreadViolation(@Nullable final Violation v) {
        if (v != null) {
            final StackTraceElement[] trace = v.getStackTrace();
            // Violations whose stack contains only platform or library frames are dropped. The
            // return after the first app frame logs each violation at most once.
            for (StackTraceElement e : trace) {
                if (e.getClassName().startsWith("net.lormelix.")) {
                    Log.e(AppBase.TAG, "StrictMode ThreadPolicy violation (" + v.getClass().getSimpleName() + "):\n" + AppBase.getFilteredStackTrace(v));
                    return;
                }
            }
        }
    }
}
