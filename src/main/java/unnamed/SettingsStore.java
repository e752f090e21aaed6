/*
 * Declares keyed lookup, presence checks and a map of all Setting entries.
 */
package unnamed;

import java.util.HashMap;

public interface SettingsStore {

    Setting get(String key);

    boolean contains(String key);

    HashMap getAll();
}
