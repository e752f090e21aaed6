/*
 * Holds an immutable list of package-name prefixes, each ending in a dot; List.of rejects nulls
 * and any later change.
 */
package net.lormelix.util.async;

import java.util.List;

@SuppressWarnings("unused")
public abstract class PackagePrefixes {
    public static final List<String> prefixes = List.of(
            "com.google.firebase.",
            "com.google.android.gms.",
            "com.google.android.play.",
            "androidx.",
            "com.huawei.hms."
    );
}
