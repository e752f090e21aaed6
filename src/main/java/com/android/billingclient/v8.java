/*
 * Array-backed list: elements sit in the first c slots of b, and b.length is the capacity. Every
 * mutator calls the inherited a() before touching b or c, and increments modCount after a change.
 * Growth takes its new length from q.a. Bad indexes go to androidx.recyclerview.widget.e0.l with
 * an "Index:…, Size:…" message built by a3.a, and the method then returns null or nothing.
 */
package com.android.billingclient;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public final class v8 extends q implements RandomAccess, Serializable {
    /**
     * Shared zero-length array, reused whenever a capacity of 0 is requested.
     */
    public static final Object[] d = new Object[0];
    /**
     * Shared empty instance over d, built with isMutable false.
     */
    public static final v8 e = new v8(v8.d, 0, false);
    public Object[] b;
    public int c;

    public v8(Object[] elements, int size, boolean isMutable) {
        super(isMutable);
        this.b = elements;
        this.c = size;
    }

    @Override
    public final a7 a(int capacity) {
        if (capacity >= this.c) {
            return new v8(capacity == 0 ? d : Arrays.copyOf(this.b, capacity), this.c, true);
        }
        com.google.firebase.sessions.u.a();
        return null;
    }

    @Override
    public final void add(int i, Object obj) {
        a();
        // i may equal c, which appends; with c = 3 the accepted range is 0 to 3.
        if (i < 0 || i > this.c) {
            androidx.recyclerview.widget.e0.l(a3.a("Index:", i, ", Size:", this.c));
            return;
        }
        int size = this.c;
        Object[] elements = this.b;
        if (size < elements.length) {
            // With spare room the tail shifts right in place. For size 3 in an array of length 5,
            // inserting at 1 moves slots 1 and 2 to slots 2 and 3.
            System.arraycopy(elements, i, elements, i + 1, size - i);
        } else {
            // When the array is full, the head and the tail are copied into the new array around a
            // one-slot gap at i, so shifting and growing take a single pass.
            Object[] grown = new Object[q.a(elements.length, 0)];
            System.arraycopy(this.b, 0, grown, 0, i);
            System.arraycopy(this.b, i, grown, i + 1, this.c - i);
            this.b = grown;
        }
        this.b[i] = obj;
        this.c++;
        this.modCount++;
    }

    @Override
    public final void b(int i) {
        a();
        Object[] elements = this.b;
        if (i <= elements.length) {
            return;
        }
        if (elements.length == 0) {
            // An empty array jumps to at least 10 slots, so b(3) on an empty list allocates 10.
            this.b = new Object[Math.max(i, 10)];
        } else {
            this.b = Arrays.copyOf(elements, q.a(elements.length, i));
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        if (!(obj instanceof RandomAccess)) {
            return super.equals(obj);
        }
        List list = (List) obj;
        int size = this.c;
        if (size != list.size()) {
            return false;
        }
        // Another v8 is compared array to array without get calls, and other random-access lists
        // go through get(i). Lists without RandomAccess were already handed to the inherited
        // equals.
        if (obj instanceof v8) {
            v8 other = (v8) obj;
            for (int i = 0; i < size; i++) {
                if (!this.b[i].equals(other.b[i])) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (!this.b[i].equals(list.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final Object get(int i) {
        if (i >= 0 && i < this.c) {
            return this.b[i];
        }
        androidx.recyclerview.widget.e0.l(a3.a("Index:", i, ", Size:", this.c));
        return null;
    }

    @Override
    public final int hashCode() {
        int size = this.c;
        int hash = 1;
        for (int i = 0; i < size; i++) {
            // Uses the same 31-based formula as List.hashCode, so equal lists of other types hash
            // alike. Elements hashing to 1 then 2 give 31 + 1 = 32, then 32 * 31 + 2 = 994.
            hash = (hash * 31) + this.b[i].hashCode();
        }
        return hash;
    }

    @Override
    public final Object remove(int i) {
        a();
        if (i < 0 || i >= this.c) {
            androidx.recyclerview.widget.e0.l(a3.a("Index:", i, ", Size:", this.c));
            return null;
        }
        int size = this.c;
        Object[] elements = this.b;
        Object obj = elements[i];
        // Only a non-last index needs the tail moved left; removing index 1 of 4 copies the 2
        // elements after it.
        if (i < size - 1) {
            System.arraycopy(elements, i + 1, elements, i, (size - i) - 1);
        }
        this.c--;
        this.modCount++;
        return obj;
    }

    @Override
    public final Object set(int i, Object obj) {
        a();
        if (i < 0 || i >= this.c) {
            androidx.recyclerview.widget.e0.l(a3.a("Index:", i, ", Size:", this.c));
            return null;
        }
        Object[] elements = this.b;
        Object previous = elements[i];
        elements[i] = obj;
        this.modCount++;
        return previous;
    }

    @Override
    public final int size() {
        return this.c;
    }

    @Override
    public final boolean add(Object obj) {
        a();
        int size = this.c;
        Object[] elements = this.b;
        if (size == elements.length) {
            elements = Arrays.copyOf(this.b, q.a(elements.length, 0));
            this.b = elements;
        }
        elements[this.c++] = obj;
        this.modCount++;
        return true;
    }
}
