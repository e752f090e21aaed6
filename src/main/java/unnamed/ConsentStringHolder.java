/*
 * Keeps an encoded consent string and a schema of named, validated fields in sync lazily, using
 * two flags. setConsentString marks the schema stale, so the next getField or setField first
 * parses the string through the subclass's parseConsentString. setField marks the string stale, so
 * the next getConsentString rebuilds it from the schema with buildConsentString. The schema comes
 * from createSchema, which by default holds Version, Notice, OptOutSale and LspaCovered, with
 * Version preset to 1.
 */
package unnamed;

import java.util.HashMap;

public abstract class ConsentStringHolder {
    public final SettingsStore schema;
    public String consentString = null;
    /**
     * fieldChanged is true once a field has been set since the string was last built or parsed;
     * upToDate is false while consentString has not yet been parsed into the schema.
     */
    public boolean fieldChanged = false;
    public boolean upToDate = true;

    public ConsentStringHolder() {
        this.schema = this.createSchema();
    }

    /**
     * sets current consent string value
     * @param consentString encoded consent string
     */
    public final void setConsentString(String consentString) {
        this.consentString = consentString;
        // Clearing fieldChanged drops pending field edits, and clearing upToDate makes the next
        // field access parse this string first.
        this.fieldChanged = false;
        this.upToDate = false;
    }

    /**
     * get current consent string, generates a new one if it has changed or is empty
     * @return consent string
     */
    public final String getConsentString() {
        // Rebuilds when there is no string yet or a field changed; otherwise the stored string is
        // returned as given, even if it was never parsed.
        if (this.consentString == null || this.consentString.isEmpty() || this.fieldChanged) {
            this.consentString = this.buildConsentString(this.schema);
            this.fieldChanged = false;
            this.upToDate = true;
        }

        return this.consentString;
    }

    /**
     * Concatenates the string forms of Version, Notice, OptOutSale and LspaCovered in that order,
     * e.g. Version 1 with the values "a", "b" and "c" gives "1abc".
     */
    public String buildConsentString(SettingsStore store) {
        PreferenceStore prefs = (PreferenceStore) store;
        int marker = SectionConstants.value;
        String version = String.valueOf(prefs.get("Version").getValue());
        String withNotice = new StringBuilder(version).append(prefs.get("Notice").getValue()).toString();
        String withOptOutSale = new StringBuilder(withNotice).append(prefs.get("OptOutSale").getValue()).toString();
        return new StringBuilder(withOptOutSale).append(prefs.get("LspaCovered").getValue()).toString();
    }

    public final Object getField(String name) {
        // Parsing before the lookup makes the schema reflect a string stored by setConsentString.
        if (!this.upToDate) {
            this.parseConsentString(this.consentString, this.schema);
            this.fieldChanged = false;
            this.upToDate = true;
        }

        // Unknown names throw rather than return null.
        if (!this.schema.contains(name)) {
            throw new InvalidFieldException(com.google.common.base.b.m("Invalid field: '", name, "'"));
        } else {
            return this.schema.get(name).getValue();
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised.
     */
    public SettingsStore createSchema() {
        PreferenceStore s = new PreferenceStore();
        s.entries = new HashMap();
        int marker = SectionConstants.value;
        Integer  version_value = 1;
        ConfigValue version = new ConfigValue();
        version.value = null;
        version.predicate = new RangeValidator((byte) 0);
        // The predicate is set first, so the preset version 1 is checked by the validator as it is
        // stored.
        version.setValue(version_value);
        ((HashMap) s.entries).put("Version", version);
        ((HashMap) s.entries).put("Notice", new ConfigValue(new FieldValidator((byte) 19)));
        ((HashMap) s.entries).put("OptOutSale", new ConfigValue(new FieldValidator((byte) 20)));
        ((HashMap) s.entries).put("LspaCovered", new ConfigValue(new FieldValidator((byte) 21)));
        return s;
    }

    public final void setField(String name, Object value) {
        // Parsing before the write matters, because a later parse would overwrite the new value
        // with the one from the string.
        if (!this.upToDate) {
            this.parseConsentString(this.consentString, this.schema);
            this.fieldChanged = false;
            this.upToDate = true;
        }

        if (!this.schema.contains(name)) {
            throw new InvalidFieldException(androidx.work.a0.C(name, " not found"));
        } else {
            this.schema.get(name).setValue(value);
            // Marks the string stale so the next getConsentString rebuilds it.
            this.fieldChanged = true;
        }
    }

    public abstract void parseConsentString(String cs, SettingsStore settings);
}
