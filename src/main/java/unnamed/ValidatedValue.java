/*
 * Base class for a setting whose value is checked by an optional predicate before it is stored.
 * Subclasses supply the type name, label handling and value formatting.
 */
package unnamed;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class ValidatedValue implements Setting {
    public final boolean allowsNull;
    public Object value;
    public Predicate predicate = null;

    public ValidatedValue(boolean allowsNull) {
        this.allowsNull = allowsNull;
    }

    public abstract String getType();

    public abstract void setLabel(String label);

    public abstract String formatValue(int paramInt, String language) throws EncodingException;

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object value) {
        Predicate predicate = this.predicate;
        // With no predicate, any value is accepted; a rejected value leaves the stored value
        // unchanged.
        if (predicate != null && !(Boolean) predicate.test(value)) {
            if (value instanceof Collection) {
                // For a collection, the message lists each element as mapped by ValueMapper and
                // joined with commas.
                throw new InvalidValueException(androidx.activity.h.c(new StringBuilder("Invalid value '"), (String) ((Collection) value).stream().map(new ValueMapper((byte) 2)).collect(Collectors.joining(",")), "'"));
            } else {
                throw new InvalidValueException("Invalid value '" + value + "'");
            }
        } else {
            this.value = value;
        }
    }
}
