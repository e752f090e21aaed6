/*
 * Builds a one-line log string for a WorkItemInfo. A leading mark shows failed, urgent or neither,
 * an optional mark shows it is tagged, and the body gives the type, state, name, non-zero timings
 * and attempt count. The class also holds a fixed list of package prefixes.
 */
package net.lormelix.util.async;

import androidx.work.WorkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lormelix.util.TimeUtils;

public abstract class WorkInfoFormatter {
    /**
     * Wrapped unmodifiable, so add or remove calls throw UnsupportedOperationException.
     */
    public static final List ignoredPackagePrefixes = Collections.unmodifiableList(Arrays.asList(
            "com.google.firebase.",
            "com.google.android.gms.",
            "com.google.android.play.",
            "androidx.",
            "com.huawei.hms."
    ));

    public static String describe(final WorkItemInfo info) {
        // Null input gives null output, not an empty string.
        if (info == null) return null;
        final long backoffDelayMillis = info.backoffDelayMillis;
        final long intervalMillis = info.intervalMillis;
        final boolean urgent = info.urgent;
        final boolean periodic = info.periodic;
        final boolean failed = info.failed;
        final boolean tagged = info.tagged;
        final WorkInfo.State state = info.state;
        final int runAttemptCount = info.runAttemptCount;
        String txt = "";
        // Without the tag mark the body starts with a space, e.g. 🌟 [ONETIME, …].
        txt += tagged ? "🐱" : "";
        // A zero interval or backoff is left out, so one-time work usually shows only its run
        // attempt.
        txt += " ["
                + (periodic ? "PERIODIC" : "ONETIME") + ", "
                + state
                + "] "
                + info.workName
                + (intervalMillis != 0 ? ", interval: " + TimeUtils.formatDuration(intervalMillis) : "")
                + (backoffDelayMillis != 0 ? ", backoffDelay: " + TimeUtils.formatDuration(backoffDelayMillis) : "")
                + ", runAttempt: " + runAttemptCount;
        // Checks failed first, then urgent; anything neither failed nor urgent gets 🌟, periodic or
        // not.
        return failed ? "💀" + txt : urgent ? "🔥" + txt : periodic ? "🌟" + txt : "🌟" + txt;
    }
}
