/*
 * Returns a default value picked by a byte kind fixed at construction, with each get() call
 * producing its value afresh.
 */
package net.lormelix.db;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Supplier;

import net.lormelix.util.DateFormatCache;
import net.lormelix.util.TimeUtil;

/**
 * Supplies a default value selected by kind.
 */
public final class DefaultValueSupplier implements Supplier{
    public final byte kind;

    public DefaultValueSupplier(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        // Kinds 0, 1 and 2 are matched; every other byte, such as 3 or -1, falls to the default
        // branch.
        switch (kind) {
            case 0: {
                HashMap registry = DbDataSource.instances;
                return 0L;
            }
            case 1: return TimeUtil.now();
            // Calendar.getInstance builds a new calendar set to the current time in the default
            // time zone and locale.
            case 2: return Calendar.getInstance();
            default: return new DateFormatCache();
        }
    }
}
