/*
 * Builds toggle rows for a consent screen from the model's gvl data and also reads UI labels from
 * the translations store. buildPurposeItems and buildSpecialFeatureItems work the same way in
 * three passes. First they keep entries whose id is in a model set, then those listed in the
 * section for the given flow, then they count how often that id appears in unrestricted
 * purposeConsentMap entries. They emit a row only when that count is positive. collectFlags joins
 * both row lists and reduces them to the selected states that occur. buildTextsSnapshot loads the
 * store before it reads any text.
 */
package unnamed

import androidx.lifecycle.ViewModel

class ConsentItemsViewModel(
    val settings: TcModel,
    val config: PortalConfig,
    val translationsStore: CmpConfigSource
) : ViewModel() {

    /**
     * Collects selected states from all consent items.
     * Combines purposes and special features.
     */
    fun collectFlags(i: Int): LinkedHashSet<Boolean> {
        // A set of Boolean holds at most true and false in first-seen order, so the result only
        // tells which states occur among the rows, and rows with a null state add nothing.
        val flags = LinkedHashSet<Boolean>()
        val purposes = buildPurposeItems(i)
        // Appends the feature rows to the purpose list, so purpose states are seen first.
        purposes.addAll(buildSpecialFeatureItems(i))
        
        for (consentItem in purposes) {
            val state = consentItem.selectedState
            if (state != null) flags.add(state)
        }
        return flags
    }

    /**
     * Snapshot of UI text labels.
     */
    fun buildTextsSnapshot(): TranslationsSnapshot {
        // Must run before translationsText and languageCode are read.
        translationsStore.ensureLoaded()
        val texts = translationsStore.translationsText
        
        return TranslationsSnapshot(
            purposesLabel = texts.coreUiLabels.purposesLabel,
            legalDescription = texts.coreUiLabels.legalDescription,
            agreeAllButton = texts.coreUiLabels.agreeAllButton,
            searchLabel = texts.mobileUiLabels.searchLabel,
            closeLabel = texts.mobileUiLabels.closeLabel,
            language = translationsStore.languageCode()
        )
    }

    /**
     * Builds purpose items for consent collection.
     * Counts matches among the vendors without restriction and the special purposes.
     */
    fun buildPurposeItems(flow: Int): ArrayList<SwitchItemData> {
        val items = ArrayList<SwitchItemData>()
        val tcModel = settings
        // A model with no gvl yields no rows, which leaves collectFlags with an empty set.
        val gvl = tcModel.gvl ?: return items
        val purposes = gvl.purposes

        // Keep purposes whose id is present in the model
        val matchedPurposes = mutableMapOf<Int, VendorEntry>()
        for (purposeEntry in purposes) {
            if (tcModel.purposeLegInts.contains(purposeEntry.value.id)) {
                matchedPurposes[purposeEntry.key] = purposeEntry.value
            }
        }

        val secondPass_Vendors = mutableMapOf<Int, VendorEntry>()
        for (purposeEntry in matchedPurposes) {
            // Keep entries listed in the section for this flow
            val section = tcModel.gvl?.sections?.get(flow.toString())
            if (section != null) {
                if (section.vendors.contains(purposeEntry.value.id)) {
                    secondPass_Vendors[purposeEntry.key] = purposeEntry.value
                }
            }
        }

        for (purposeEntry in secondPass_Vendors) {
            val vendorId = purposeEntry.value.id
            // Sums the occurrences of the id in consentVendorIds across the map values whose
            // restriction is null, and repeated ids count each time. For example, id 4 appearing
            // once in each of two unrestricted values gives 2.
            val count = tcModel.gvl?.purposeConsentMap
                ?.filterValues { it.restriction == null }
                ?.values
                ?.sumOf { vendor -> vendor.consentVendorIds.count { it == vendorId } }
                ?: 0

            // Occurrences in the configured special purposes are added, and a row is kept when the
            // combined total is above zero. That total is passed as the row's count.
            val specialCount = config.gdprPortalConfig.specialPurposes.items
                .sumOf { item -> item.purposeIds.count { it == vendorId } }
             
            if ((count + specialCount) > 0) {
                items.add(
                    SwitchItemData(
                        purposeEntry.value,
                        tcModel.purposeLegInts[purposeEntry.value.id],
                        0,
                        5,
                        translationsStore.currentTexts().label,
                        count + specialCount,
                        20
                    )
                )
            }
        }
        return items
    }

    /**
     * Builds special feature items.
     */
    fun buildSpecialFeatureItems(flow: Int): ArrayList<SwitchItemData> {
        val items = ArrayList<SwitchItemData>()
        val tcModel = settings
        // As with purposes, a missing gvl returns an empty list.
        val gvl = tcModel.gvl ?: return items
        val features = gvl.features
        
        val matchedFeatures = mutableMapOf<Int, Feature>()
        for (featureEntry in features) {
            if (tcModel.specialFeatureOptIns.contains(featureEntry.value.id)) {
                matchedFeatures[featureEntry.key] = featureEntry.value
            }
        }
        
        val secondPass_Vendors = mutableMapOf<Int, Feature>()
        for (featureEntry in matchedFeatures) {
            // Same filtering as for purposes, but against the section's purposes list and
            // specialFeatureOptIns.
            val section = tcModel.gvl?.sections?.get(flow.toString())
            if (section != null) {
                // Filters against the section's purposes list rather than its vendors list.
                if (section.purposes.contains(featureEntry.value.id)) {
                    secondPass_Vendors[featureEntry.key] = featureEntry.value
                }
            }
        }

        for (featureEntry in secondPass_Vendors) {
            val vendorId = featureEntry.value.id
            // Counts legIntVendorIds instead of consentVendorIds, and no special-purpose
            // occurrences are added, so only this sum decides whether the row is kept.
            val count = tcModel.gvl?.purposeConsentMap
                ?.filterValues { it.restriction == null }
                ?.values
                ?.sumOf { vendor -> vendor.legIntVendorIds.count { it == vendorId } }
                ?: 0
             
            if (count > 0) {
                items.add(
                    SwitchItemData(
                        featureEntry.value,
                        tcModel.specialFeatureOptIns[featureEntry.value.id],
                        0,
                        8,
                        translationsStore.currentTexts().label,
                        count,
                        20
                    )
                )
            }
        }
        return items
    }
}
