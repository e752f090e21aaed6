/*
 * Groups the label and settings sets for the translated UI; the no-arg constructor builds each
 * part through its own no-arg constructor.
 */
package unnamed

data class TranslationsText(
    val coreUiLabels: CoreUiLabels,
    val premiumUiLabels: PremiumUiLabels,
    val mobileUiLabels: MobileUiLabels,
    val consentOrPay: ConsentOrPay,
    val advanced: AdvancedSettings
) {
   constructor(): this(CoreUiLabels(),PremiumUiLabels(), MobileUiLabels(), ConsentOrPay(), AdvancedSettings())
}
