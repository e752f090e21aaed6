/*
 * Allocates a CharSequence array of the requested length, the shape Stream.toArray takes.
 */
package net.lormelix.notiarch;

import java.util.function.IntFunction;

public final class CharSequenceArrayFactory implements IntFunction<CharSequence[]> {
    @Override
    public final CharSequence[] apply(int value) {
        return new CharSequence[value];
    }
}
