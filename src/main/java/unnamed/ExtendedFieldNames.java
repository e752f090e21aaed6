/*
 * Holds the same twelve core field names as CoreFieldNames, in the same order, plus a separate
 * two-entry list of GPC segment fields. Both lists are fixed-size.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ExtendedFieldNames {
    public static final List coreNames = Arrays.asList("Version", "ProcessingNotice", "SaleOptOutNotice", "TargetedAdvertisingOptOutNotice", "SaleOptOut", "TargetedAdvertisingOptOut", "SensitiveDataProcessing", "KnownChildSensitiveDataConsents", "AdditionalDataProcessingConsent", "MspaCoveredTransaction", "MspaOptOutOptionMode", "MspaServiceProviderMode");
    public static final List gpcNames = Arrays.asList("GpcSegmentType", "Gpc");
}
