/*
 * An immutable snapshot of one work request, kept for logging. It holds the request's id, name,
 * state, retry count, scheduling timings and four flags, and is compared by value. equals and
 * hashCode cover all ten fields, so two snapshots taken at different times compare equal only when
 * nothing changed. toString prints the fields under short positional labels, and WorkInfoFormatter
 * builds a friendlier line from the same fields.
 */
package net.lormelix.util.async;

import androidx.annotation.NonNull;
import androidx.work.a0;
import androidx.work.WorkInfo;

import java.util.Objects;
import java.util.UUID;

/**
 * Contains information about a work request, used for logging.
 */
public final class WorkItemInfo extends a0{
    public final UUID id;
    public final int runAttemptCount;
    /**
     * 0 means no interval; WorkInfoFormatter then leaves it out of the text.
     */
    public final long intervalMillis;
    /**
     * As with intervalMillis, 0 is omitted from the formatted text.
     */
    public final long backoffDelayMillis;
    public final boolean periodic;
    public final boolean failed;
    public final boolean tagged;
    @NonNull
    public final WorkInfo.State state;
    @NonNull
    public final String workName;
    /**
     * In WorkInfoFormatter, failed takes precedence over urgent when the prefix mark is chosen.
     */
    public final boolean urgent;

    /**
     * Stores arguments as given with no checks; equals and hashCode call workName and state
     * directly, so these must not be null. id may be null, since it goes through the Objects
     * helpers.
     */
    public WorkItemInfo(UUID id, @NonNull String workName, @NonNull WorkInfo.State state, int runAttemptCount, long intervalMillis, long backoffDelayMillis, boolean periodic, boolean failed, boolean tagged, boolean urgent) {
        this.id = id;
        this.workName = workName;
        this.state = state;
        this.runAttemptCount = runAttemptCount;
        this.intervalMillis = intervalMillis;
        this.backoffDelayMillis = backoffDelayMillis;
        this.periodic = periodic;
        this.failed = failed;
        this.tagged = tagged;
        this.urgent = urgent;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so equals(null) returns false.
        if(!(obj instanceof WorkItemInfo)) return false;
        WorkItemInfo that = (WorkItemInfo) obj;
        // The cheap primitive comparisons come first, and the object fields are compared only if
        // all of them match.
        if(periodic != that.periodic) return false;
        if(failed != that.failed) return false;
        if(tagged != that.tagged) return false;
        if(urgent != that.urgent) return false;
        if(runAttemptCount != that.runAttemptCount) return false;
        if (intervalMillis != that.intervalMillis) return false;
        if (backoffDelayMillis != that.backoffDelayMillis) return false;
        if(!Objects.equals(id, that.id)) return false;
        if(!workName.equals(that.workName)) return false;
        return state.equals(that.state);
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the fields equals compares with the usual 31 multiplier, so equal objects hash
        // equally; e.g. periodic true and failed false give 1231*31+1237 = 39398 after two steps.
        result = Boolean.hashCode(periodic);
        result = 31 * result + Boolean.hashCode(failed);
        result = 31 * result + Boolean.hashCode(tagged);
        result = 31 * result + Boolean.hashCode(urgent);
        result = 31 * result + runAttemptCount;
        result = 31 * result + Long.hashCode(intervalMillis);
        result = 31 * result + Long.hashCode(backoffDelayMillis);
        result = 31 * result + Objects.hashCode(id);
        result = 31 * result + workName.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Boxed so the primitives fit in the Object[] alongside id, name and state.
        final Integer runAttemptCount = this.runAttemptCount;
        final Long intervalMillis = this.intervalMillis;
        final Long backoffDelayMillis = this.backoffDelayMillis;
        final Boolean periodic = this.periodic;
        final Boolean failed = this.failed;
        final Boolean tagged = this.tagged;
        final Boolean urgent = this.urgent;
        final Object[] values = {
                id,
                workName,
                state,
                runAttemptCount,
                intervalMillis,
                backoffDelayMillis,
                periodic,
                failed,
                tagged,
                urgent
        };

        // Splitting gives ten labels a to j, matched to values by position, so output reads
        // WorkItemInfo[a=<id>, b=<name>, …]. The loop runs over names, so a value without a label
        // would not be printed.
        String[] names = "a;b;c;d;e;f;g;h;i;j".length() == 0 ? new String[0] : "a;b;c;d;e;f;g;h;i;j".split(";");

        StringBuilder result = new StringBuilder(getClass().getSimpleName()).append("[");
        for(int i = 0; i < names.length; i++) {
            result.append(names[i]).append("=").append(values[i]);
            // No separator after the last pair.
            if(i != names.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}
