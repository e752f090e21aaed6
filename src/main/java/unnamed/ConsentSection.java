/*
 * Extends the base display item by passing id and header up and keeping the given vendor and
 * purpose lists by reference, so later changes to those lists show through.
 */
package unnamed;

import java.util.ArrayList;

public final class ConsentSection extends DisplayItem {
    public final ArrayList vendors;
    public final ArrayList purposes;

    public ConsentSection(int id, String header, String description, ArrayList customVendors, ArrayList customPurposes) {
        super(id, header);
        vendors = customVendors;
        purposes = customPurposes;
    }
}
