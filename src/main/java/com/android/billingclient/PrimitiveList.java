/*
 * Abstract random-access list type whose subclasses must supply addLong and ensureIndex.
 */
package com.android.billingclient;

import java.util.RandomAccess;

public abstract class PrimitiveList extends q implements RandomAccess, t8 {
    public abstract void addLong(long value);

    public abstract void ensureIndex(int index);
}
