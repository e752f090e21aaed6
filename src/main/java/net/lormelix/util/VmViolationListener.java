/*
 * StrictMode VM-policy listener that logs a violation, with AppBase's filtered trace, only when
 * app code under net.lormelix appears in its stack.
 */
package net.lormelix.util;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import androidx.annotation.Nullable;

public final class VmViolationListener implements StrictMode.OnVmViolationListener{

    @Override
    public final void onVmViolation(@Nullable final Violation v) {
        if (v != null) {
            final StackTraceElement[] trace = v.getStackTrace();
            // The loop returns at the first app frame, so each violation is logged once. A
            // violation with no app frame is not logged at all.
            for (StackTraceElement e : trace) {
                if (e.getClassName().startsWith("net.lormelix.")) {
                    Log.e(AppBase.TAG, "StrictMode VmPolicy violation (" + v.getClass().getSimpleName() + "):\n" + AppBase.getFilteredStackTrace(v));
                    return;
                }
            }
        }
    }
}
