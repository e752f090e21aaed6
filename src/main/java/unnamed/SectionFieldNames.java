/*
 * Shared, fixed-size list of field names in their fixed order.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class SectionFieldNames {
    public static final List fieldNames = Arrays.asList("Id", "Version", "SectionIds");
}
