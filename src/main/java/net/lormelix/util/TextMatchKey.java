/*
 * Holds five final values (a list, a name array, a mode, a locale and a query string) as a value
 * key. Equality and hashing use every field, so two keys with equal contents match. The string
 * form lists the fields under one-letter labels.
 */
package net.lormelix.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class TextMatchKey extends androidx.work.a0 {
    public final List items;
    public final String[] names;
    public final int mode;
    public final Locale locale;
    public final String query;

    public TextMatchKey(List items, String[] names, int mode, Locale locale, String query) {
        super();
        this.items = items;
        this.names = names;
        this.mode = mode;
        this.locale = locale;
        this.query = query;
    }

    @Override
    public final boolean equals(Object any) {
        if(any instanceof TextMatchKey) {
            TextMatchKey other = (TextMatchKey)any;
            // The names array is compared by its elements, not by identity. Items is dereferenced
            // directly, so it must not be null, while locale and query may be null.
            return this.mode == other.mode &&
            this.items.equals(other.items) &&
            Arrays.equals(this.names, other.names) &&
            Objects.equals(this.locale, other.locale) &&
            Objects.equals(this.query, other.query);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Folds each field in with a multiplier of 31, following the same fields as equals, so
        // equal keys always hash equally.
        int hash = this.mode;
        hash = 31 * hash + this.items.hashCode();
        hash = 31 * hash + Arrays.hashCode(this.names);
        hash = 31 * hash + Objects.hashCode(this.locale);
        hash = 31 * hash + Objects.hashCode(this.query);
        return hash;
    }

    @Override
    public final String toString() {
        Object[] objects = { this.items, this.names, this.mode, this.locale, this.query };
        // The labels a to e pair by position with the objects array, so both must keep the same
        // order and length.
        String[] types = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        StringBuilder builder = new StringBuilder(TextMatchKey.class.getSimpleName());
        builder.append("[");
        int i = 0;
        
        while(i < types.length) {
            builder.append(types[i]);
            builder.append("=");
            builder.append(objects[i]);
            // The comma goes between pairs only, giving for example TextMatchKey[a=..., e=q].
            if(i != types.length - 1) {
                builder.append(", ");
            }
            ++i;
        }
        
        builder.append("]");
        return builder.toString();
    }
}
