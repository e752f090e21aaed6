/*
 * Holds the label strings and reject body text lists for the mobile UI screens.
 */
package unnamed

data class MobileUiLabels(
    val doneLabel: String,
    val searchLabel: String,
    val cancelLabel: String,
    val showVendorsLabel: String,
    val showIabLabel: String,
    val consentLabel: String,
    val flexPurposesLabel: String,
    val cookieAccessBodyText: String,
    val noneLabel: String,
    val someLabel: String,
    val allLabel: String,
    val closeLabel: String,
    val allVendorsLabel: String,
    val summaryScreenBodyRejectService: List<String>,
    val summaryScreenBodyTextReject: List<String>,
    val summaryScreenBodyTextRejectNew: List<String>
) {
    /**
     * Every string is empty and every list empty, giving a default that TranslationsText's no-arg
     * constructor uses.
     */
    constructor() : this("", "", "", "", "", "", "", "", "", "", "", "", "", emptyList(), emptyList(), emptyList())
}
