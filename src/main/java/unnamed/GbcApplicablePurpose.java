/*
 * Value pairing a purpose id with its default GBC consent value; equality, hashing and text are
 * built from both fields, and the constructor rejects a null default with NullPointerException.
 */
package unnamed;

import com.inmobi.cmp.core.model.portalconfig.GBCConsentValue;

public final class GbcApplicablePurpose {
    public final int id;
    public final GBCConsentValue defaultValue;

    public GbcApplicablePurpose(int id, GBCConsentValue defaultValue) {
        defaultValue.getClass();
        this.id = id;
        this.defaultValue = defaultValue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GbcApplicablePurpose)) {
            return false;
        }
        GbcApplicablePurpose purpose = (GbcApplicablePurpose) obj;
        if (this.id != purpose.id) {
            return false;
        }
        // Default values are compared with ==, that is, by identity.
        return this.defaultValue == purpose.defaultValue;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.id);
        // Example: id 3 gives 3 * 31 = 93, which is added to the default value's hash code, so
        // equal objects hash alike.
        return this.defaultValue.hashCode() + (hash * 31);
    }

    @Override
    public final String toString() {
        return "GBCApplicablePurpose(id=" + this.id + ", defaultValue=" + this.defaultValue + ')';
    }
}
