/*
 * Immutable value holder for one scheduled work request: id, tag, state, attempt count, delay,
 * period and four device constraints. The constructor copies its arguments into public final
 * fields without checks. equals compares every field, hashCode folds every field into one int, and
 * toString prints the fields as letter-keyed pairs. id may be null, but tag and state must be
 * non-null, because equals and hashCode call methods on them directly.
 */
package net.lormelix.util.async;

import androidx.work.a0;
import androidx.work.WorkInfo;

import java.util.Objects;
import java.util.UUID;

/**
 * Scheduled work request info
 */
public final class WorkRequestInfo extends a0 {

    /**
     * May be null; equals and hashCode reach it only through Objects, which handles null.
     */
    public final UUID id;
    /**
     * A null tag makes equals and hashCode throw NullPointerException.
     */
    public final String tag;
    public final WorkInfo.State state;
    public final int runAttempts;
    public final long initialDelayMillis;
    public final long periodMillis;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresStorageNotLow;

    public WorkRequestInfo(UUID id,
                           String tag,
                           WorkInfo.State state,
                           int runAttempts,
                           long initialDelayMillis,
                           long periodMillis,
                           boolean requiresBatteryNotLow,
                           boolean requiresCharging,
                           boolean requiresDeviceIdle,
                           boolean requiresStorageNotLow) {
        this.id = id;
        this.tag = tag;
        this.state = state;
        this.runAttempts = runAttempts;
        this.initialDelayMillis = initialDelayMillis;
        this.periodMillis = periodMillis;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresStorageNotLow = requiresStorageNotLow;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so a null argument returns false.
        if (o instanceof WorkRequestInfo) {
            WorkRequestInfo that = (WorkRequestInfo) o;
            // The primitive fields are compared first, so a mismatch there short-circuits before
            // any object comparison.
            return requiresBatteryNotLow == that.requiresBatteryNotLow &&
                    requiresCharging == that.requiresCharging &&
                    requiresDeviceIdle == that.requiresDeviceIdle &&
                    requiresStorageNotLow == that.requiresStorageNotLow &&
                    runAttempts == that.runAttempts &&
                    initialDelayMillis == that.initialDelayMillis &&
                    periodMillis == that.periodMillis &&
                    Objects.equals(id, that.id) &&
                    tag.equals(that.tag) &&
                    state.equals(that.state);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every field that equals compares feeds in here, so equal objects hash alike.
        // Boolean.hashCode gives 1231 for true and 1237 for false, so two true flags give
        // 31*1231+1231 = 39392 after the next line. Overflow wraps silently.
        int result = Boolean.hashCode(requiresBatteryNotLow);
        result = 31 * result + Boolean.hashCode(requiresCharging);
        result = 31 * result + Boolean.hashCode(requiresDeviceIdle);
        result = 31 * result + Boolean.hashCode(requiresStorageNotLow);
        result = 31 * result + runAttempts;
        result = 31 * (31 * result) + Long.hashCode(initialDelayMillis);
        result = 31 * result + Long.hashCode(periodMillis);
        result = result + Objects.hashCode(id);
        result = 31 * result + tag.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Splits a fixed string into ten single-letter keys, one for each entry of values and in
        // the same order.
        String [] args = "a;b;c;d;e;f;g;h;i;j".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i;j".split(";");
        Object [] values = new Object[] {
                id,
                tag,
                state,
                runAttempts,
                initialDelayMillis,
                periodMillis,
                requiresBatteryNotLow,
                requiresCharging,
                requiresDeviceIdle,
                requiresStorageNotLow
        };

        StringBuilder builder = new StringBuilder(WorkRequestInfo.class.getSimpleName());
        builder.append("[");
        // Pairs each key with the value at the same index, giving output such as
        // WorkRequestInfo[a=<id>, b=<tag>, ...].
        for(int i = 0; i< args.length; i++) {
            builder.append(args[i]);
            builder.append("=");
            builder.append(values[i]);
            // Adds a separator only between pairs, none after the last.
            if(i != args.length -1)
                builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

}
