/*
 * A value key of three strings and an int. equals and hashCode both use all four fields, nulls
 * included.
 */
package com.google.firebase.crashlytics.internal.persistence;

import java.util.Objects;

public final class k {

    public final String a;
    public final int b;

    /**
     * The only field that is not final. Because equals and hashCode include it, changing it
     * changes the object's equality.
     */
    public String c;

    public final String d;

    public k(int b, String a, String c, String d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * Leaves c null, so this key equals a four-argument one only if that one's c is also null.
     */
    public k(String a, int b, String d) {
        this.a = a;
        this.b = b;
        this.c = null;
        this.d = d;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof k)) {
            return false;
        }
        k other = (k) o;
        return b == other.b
                && Objects.equals(a, other.a)
                && Objects.equals(c, other.c)
                && Objects.equals(d, other.d);
    }

    @Override
    public final int hashCode() {
        k key = this;
        return Objects.hash(key.a, key.b, key.c, key.d);
    }
}
