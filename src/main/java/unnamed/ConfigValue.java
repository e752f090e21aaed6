/*
 * Holds one setting as either a validated single Character (kind 0) or an Integer (kind 1); the
 * constructor used fixes kind, and both getValue and setValue switch on it.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.function.Predicate;

public final class ConfigValue implements Setting {

    // 0: single character checked by the validator, 1: integer value
    public final byte kind;

    public Predicate validator;
    public Object value;


    public ConfigValue(Predicate validator) {

        kind = 0;

        value = null;
        // The validator must be assigned before the setValue call below, and it must accept '-',
        // or construction throws InvalidValueException.
        this.validator = validator;
        setValue('-');
    }

    public ConfigValue() {

        // value stays null until setValue is called.
        kind = 1;
    }

    @Override
    public Object getValue() {

        switch (kind) {

            case 0 -> {
                return (Character) value;
            }

            default -> {
                return (Integer) value;
            }
        }
    }

    @Override
    public void setValue(@NonNull Object value) {

        switch (kind) {

            case 0 -> {

                // Only the first character of toString() is kept, so "abc" stores 'a'; an empty
                // string throws at charAt(0).
                Character charSetting = value.toString().charAt(0);

                if (validator.test(charSetting)) {
                    this.value = charSetting;
                }
                else {
                    throw new InvalidValueException("Invalid value '" + charSetting + "'");
                }
            }

            default -> {

                Integer intSetting = (Integer) value;

                this.value = intSetting;
            }
        }

    }


}
