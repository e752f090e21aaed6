package net.lormelix.util;

import java.util.HashMap;

/**
 * Process-wide cache of decoded objects by key; emptied (under lock) when the app trims memory.
 */
public final class ObjectCache {
    public static final Object lock = new Object();
    public static final HashMap<String, Object> items = new HashMap<>();
}
