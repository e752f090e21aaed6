/*
 * Fixed-size, ordered lists of this US privacy section's field names, with ProcessingNotice as the
 * second entry. GPC fields are kept in their own list, and Arrays.asList rejects add and remove.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class UsPrivacyFieldNames {
    public static final List fieldNames = Arrays.asList("Version",
            "ProcessingNotice", "SaleOptOutNotice",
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
