package unnamed

/**
 * The configuration of the CMP portal.
 *
 * @property applicableRegulations The list of regulations that must be applied.
 *
 * @property inmobiAccountId The InMobi Choice account id.
 *
 * @property hashCode The hash code of the given API response.
 *
 * @property publisherCountryCode The publisher's country code.
 *
 * @property publisherName The name of the publisher's organization.
 *
 * @property lang_ The language of the strings that are shown to the user.
 *
 * @property siteUuid The site unique identifier that is configured in the account.
 *
 * @property themeUuid The theme unique identifier.
 *
 * @property cmpVersion The version of the CMP that is used.
 *
 * @property geoIP The geolocation information.
 *
 * @property features The portal features.
 *
 * @property theme The default theme from the portal.
 *
 * @property currentTimeStamp A timestamp kept with the configuration.
 *
 * @property gdprPortalConfig The GDPR specific portal config.
 *
 * @property mspaPortalConfig The MSPA specific portal config.
 * @property ccpaPortalConfig The CCPA specific portal config.
 * @property gbcPortalConfig The Google Basic Consent specific portal config.
 * @property uspPortalLabels The US data privacy specific labels.
 *
 * @property noRegulationMessage The string to display to a user whose location has no regulation.
 *
 * @property supportedLanguages List of supported languages by the portal.
 *
 * @property optOutFromAllEnabled Whether the 'opt out from all' feature is enabled in the portal.
 *
 * @property inmobiBrandingLogoUrl The URL of the InMobi branding logo.
 */
internal data class PortalConfig(
    val applicableRegulations: List<String> = emptyList(),
    val inmobiAccountId: String = "",
    val hashCode: String = "",
    val publisherCountryCode: String = "",
    val publisherName: String = "",
    val lang_: String = "",
    val siteUuid: String? = "",
    val themeUuid: String? = "",
    val cmpVersion: String? = "",
    val geoIP: GeoIp = GeoIp(),
    val features: PortalFeatures = PortalFeatures(false, false, false, false),
    val theme: Theme? = null,
    var currentTimeStamp: Long = 0,
    val gdprPortalConfig: GdprPortalConfig = GdprPortalConfig(),
    val mspaPortalConfig: MspaPortalConfig = MspaPortalConfig(),
    val ccpaPortalConfig: ConsentSettings = ConsentSettings(),
    val gbcPortalConfig: GbcPortalConfig = GbcPortalConfig(),
    val uspPortalLabels: RegulationInfo = RegulationInfo(),
    val noRegulationMessage: String = "",
    val supportedLanguages: List<String> = emptyList(),
    val optOutFromAllEnabled: Boolean = false,
    val inmobiBrandingLogoUrl: String = ""
) {

    /**
     * Build a [PurposeConsent] using the portal config.
     */
    internal fun buildGdprPortalConfig(): PurposeConsent? {
        // Without a publisher name nothing is built, whatever the id lists hold. The country code
        // is what fills publisherCC below.
        if (publisherName.isNotEmpty()) {
            with(gdprPortalConfig) {
                val publisherPurposes = publisherPurposeIds

                val publisherSpecialPurposes = publisherSpecialPurposesIds
                val publisherSpecialFeatures = publisherSpecialFeaturesIds
                val publisherFeatures = publisherFeaturesIds

                // Legitimate-interest purpose ids go to purposeConsented_2dot0, kept apart from
                // the consented purposes.
                val publisherLegitimatePurposeIds =
                    publisherPurposeLegitimateInterestIds

                // One non-empty list is enough, and the others become empty sets. Only when all
                // five are empty is there no publisher consent to report.
                if (publisherPurposes.isNotEmpty()
                    || publisherLegitimatePurposeIds.isNotEmpty()
                    || publisherFeatures.isNotEmpty()
                    || publisherSpecialFeatures.isNotEmpty()
                    || publisherSpecialPurposes.isNotEmpty()
                ) {
                    // Each list becomes a set, so repeated ids collapse and order is lost.
                    // Publisher purposes [1, 1, 3] give purposeConsented {1, 3}. creationVersion
                    // is fixed at -1 for every result built here.
                    return PurposeConsent(
                        creationVersion = -1,
                        publisherCC = publisherCountryCode,
                        purposeConsented = publisherPurposes.toSet(),
                        purposeConsented_2dot0 = publisherLegitimatePurposeIds.toSet(),
                        specialFeatureConsented = publisherSpecialPurposes.toSet(),
                        featureConsented = publisherFeatures.toSet(),
                        specialFeatureConsented_2dot0 = publisherSpecialFeatures.toSet()
                    )
                }
            }
        }
        // Null covers both a missing publisher name and all lists being empty, and callers cannot
        // tell the two apart.
        return null
    }
}
