/*
 * Value type pairing a Uri with a boolean, with equality and hashing over both.
 */
package androidx.work;

import android.net.Uri;

public final class c {
    public final Uri a;
    public final boolean b;

    public c(Uri uri, boolean forDescendants) {
        this.a = uri;
        this.b = forDescendants;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A null other gives a null class here and so compares unequal.
        Class<?> cls = other != null ? other.getClass() : null;
        if (!c.class.equals(cls)) {
            return false;
        }
        c that = (c) other;
        return this.a.equals(that.a) && this.b == that.b;
    }

    @Override
    public final int hashCode() {
        // Computes 31 times the Uri hash plus the boolean hash, so equal pairs hash alike.
        return Boolean.hashCode(this.b) + (this.a.hashCode() * 31);
    }
}
