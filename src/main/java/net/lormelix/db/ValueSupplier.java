/*
 * Supplies a value chosen by its fixed type byte on every get. A byte of 0 gives the long 0, 1
 * gives a Backend.create() result, 2 a new Calendar for the current time, and any other byte a new
 * LocalState.
 */
package net.lormelix.db;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Supplier;

import net.lormelix.util.Backend;
import net.lormelix.util.LocalState;

/**
 * Lambda supplier.
 */
public final class ValueSupplier implements Supplier<Object> {
    public final byte type;

    public ValueSupplier(byte type) {
        this.type = type;
    }

    @Override
    public final Object get() {
        return switch (type) {
            case 0 -> {
                HashMap cache = DBFactory.cache; //reads the field, the value is always 0
                yield 0L;
            }
            case 1 -> Backend.create();
            case 2 -> Calendar.getInstance();
            default -> new LocalState();
        };
    }
}
