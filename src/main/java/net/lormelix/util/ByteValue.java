/*
 * Wraps an int as a byte, keeping only its low eight bits: 300 becomes 44 and 200 becomes -56.
 */
package net.lormelix.util;

public final class ByteValue {

    public final byte value;

    public ByteValue(int value) {
        this.value = (byte) value;
    }

}
