/*
 * Holds the twelve core field names in a fixed order; the list from Arrays.asList is fixed-size,
 * so add and remove throw.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class CoreFieldNames {
    public static final List names = Arrays.asList("Version", "ProcessingNotice", "SaleOptOutNotice", "TargetedAdvertisingOptOutNotice", "SaleOptOut", "TargetedAdvertisingOptOut", "SensitiveDataProcessing", "KnownChildSensitiveDataConsents", "AdditionalDataProcessingConsent", "MspaCoveredTransaction", "MspaOptOutOptionMode", "MspaServiceProviderMode");
}
