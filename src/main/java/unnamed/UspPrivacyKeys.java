/*
 * Holds two fixed, ordered lists of section names, twelve for US privacy and two for GPC.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class UspPrivacyKeys {
    /**
     * Arrays.asList makes fixed-size lists, so add or remove throws UnsupportedOperationException.
     */
    public static final List usPrivacySections = Arrays.asList(
            "Version",
            "ProcessingNotice",
            "SaleOptOutNotice",
            "TargetedAdvertisingOptOutNotice",
            "SensitiveDataOptOutNotice",
            "SaleOptOut",
            "TargetedAdvertisingOptOut",
            "SensitiveDataProcessing",
            "KnownChildSensitiveDataConsents",
            "MspaCoveredTransaction",
            "MspaOptOutOptionMode",
            "MspaServiceProviderMode");

    public static final List gpcSections = Arrays.asList(
            "GpcSegmentType",
            "Gpc");
}
