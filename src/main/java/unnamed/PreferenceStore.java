/*
 * Settings store backed by a HashMap, which must be assigned before any call. get returns null for
 * a missing key, and getAll returns a new map, so changes to it do not reach entries.
 */
package unnamed;

import java.util.HashMap;

public final class PreferenceStore implements SettingsStore {
    public HashMap entries;

    @Override
    public final boolean contains(String str) {
        return this.entries.containsKey(str);
    }

    @Override
    public final Setting get(String str) {
        return (Setting) this.entries.get(str);
    }

    @Override
    public final HashMap getAll() {
        return new HashMap(this.entries);
    }
}
