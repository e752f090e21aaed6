/*
 * A value pairing a Preference with its enabled, visible and selectable flags. equals and hashCode
 * use all four, so two instances match only when the same preference has the same three flags.
 * toString lists them under the letters a to d.
 */
package net.lormelix.notiarch;

import androidx.preference.Preference;

/**
 * Holds a Preference and some state of it.
 */
public final class PreferenceState extends androidx.work.a0 {
    public final Preference preference;
    public final boolean enabled;
    public final boolean visible;
    public final boolean selectable;

    public PreferenceState(Preference preference, boolean enabled, boolean visible, boolean selectable) {
        this.preference = preference;
        this.enabled = enabled;
        this.visible = visible;
        this.selectable = selectable;
    }

    @Override
    public final boolean equals(Object o) {
        // Null and other types compare unequal.
        if (!(o instanceof PreferenceState)) return false;
        PreferenceState that = (PreferenceState) o;
        return enabled == that.enabled &&
                visible == that.visible &&
                selectable == that.selectable &&
                preference.equals(that.preference);
    }

    @Override
    public final int hashCode() {
        // The hash is ((h(enabled)·31 + h(visible))·31 + h(selectable))·31 + h(preference), where
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int hash = Boolean.hashCode(enabled) * 31;
        hash = (Boolean.hashCode(visible) + hash) * 31;
        hash = (Boolean.hashCode(selectable) + hash) * 31;
        return preference.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The flags are boxed so they fit into the Object array alongside the preference.
        Boolean enabled = this.enabled;
        Boolean visible = this.visible;
        Boolean selectable = this.selectable;
        Object[] values = new Object[4];
        int i = 0;
        values[0] = preference;
        values[1] = enabled;
        values[2] = visible;
        values[3] = selectable;
        String[] names;
        // The name literal always splits into four entries, one for each value.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(PreferenceState.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
