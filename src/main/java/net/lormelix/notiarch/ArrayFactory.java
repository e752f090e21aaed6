/*
 * Supplies CharSequence arrays, typed as Object[], of the requested length.
 */
package net.lormelix.notiarch;

import java.util.function.IntFunction;

/**
 * Create a CharSequence array.
 */
public final class ArrayFactory implements IntFunction<Object[]> {

    @Override
    public Object[] apply(int value) {
        return new CharSequence[value];
    }
}
