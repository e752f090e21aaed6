/*
 * Fixed-size, ordered lists of the US national section's field names. GPC fields are kept in a
 * separate list from the core fields, and Arrays.asList rejects add and remove.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class UsNatFieldNames {
    public static final List fieldNames = Arrays.asList("Version",
            "SharingNotice", "SaleOptOutNotice",
            "TargetedAdvertisingOptOutNotice",
            "SaleOptOut", "TargetedAdvertisingOptOut",
            "SensitiveDataProcessing",
            "KnownChildSensitiveDataConsents",
            "AdditionalDataProcessingConsent",
            "MspaCoveredTransaction",
            "MspaOptOutOptionMode",
            "MspaServiceProviderMode");
    /**
     * GPC field names kept apart from the core list.
     */
    public static final List gpcFieldNames = Arrays.asList("GpcSegmentType", "Gpc");
}
