/*
 * Holds the settings for the GDPR consent portal as an immutable data class in which every
 * property has a default, so it can be built with no arguments.
 */
package unnamed

/**
 * Only gdprEncodingMode is nullable, yet it defaults to an empty string. Lists default to empty,
 * nested settings use their no-argument constructors, and translationUrls gets three empty
 * strings.
 */
data class GDPRPortalConfig(
    val gdprEncodingMode: String? = "",
    val googleEnabled: Boolean = false,
    val publisherLogo: String = "",
    val gvlVersion: Int = 2,
    val stacks: List<String> = listOf(),
    val vendorListUpdateFreq: Int = 0,
    val vendorPurposeIds: List<String> = listOf(),
    val vendorFeaturesIds: List<String> = listOf(),
    val vendorPurposeLegitimateInterestIds: List<String> = listOf(),
    val vendorSpecialFeaturesIds: List<String> = listOf(),
    val vendorSpecialPurposesIds: List<String> = listOf(),
    val publisherPurposeIds: List<String> = listOf(),
    val publisherPurposeLegitimateInterestIds: List<String> = listOf(),
    val publisherSpecialPurposesIds: List<String> = listOf(),
    val publisherFeaturesIds: List<String> = listOf(),
    val publisherSpecialFeaturesIds: List<String> = listOf(),
    val publisherConsentRestrictionIds: List<String> = listOf(),
    val publisherLIRestrictionIds: List<String> = listOf(),
    val gdprUILabels: UiLabels = UiLabels(),
    val nonIabVendorsInfo: NonIabVendorsInfo = NonIabVendorsInfo(),
    val premiumProperties: PremiumProperties = PremiumProperties(),
    val consentOrPay: ConsentOrPayConfig = ConsentOrPayConfig(),
    val translationUrls: TranslationUrls = TranslationUrls("", "", "")
)
