package unnamed

import android.util.Log

import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.ChoiceCmpCallback
import com.inmobi.cmp.core.model.Vector
import com.inmobi.cmp.model.ChoiceError

import java.time.ZonedDateTime
import java.util.Locale

/**
 * In-memory TC model
 */
class TcModel {
    var gvl: GlobalVendorList? = null
    var lastUpdated: Long = 0
    var lastUpdatedMillis: Long = 0
    var expiryDate: ZonedDateTime? = null
    var isEnabled = true
    var isServiceSpecific = false
    var useNonStandardStacks = false

    // only upper-cased ISO country codes are stored; others are reported and ignored
    var publisherCountryCode: String = "AA"
        set(value) {
            // Locale.getISOCountries holds upper-case codes, so "de" is accepted and stored as
            // "DE". An invalid value leaves the field unchanged. The initial "AA" is assigned
            // without passing through this check.
            if (Locale.getISOCountries().indexOf(value.uppercase(Locale.getDefault())) >= 0) {
                field = value.uppercase(Locale.getDefault())
                return
            }
            val e: Throwable = InvalidCountryCodeException("publisherCountryCode", value)
            val callback: ChoiceCmpCallback? = ChoiceCmp.callback
            // The callback is notified only when one is set, but the error is always logged.
            callback?.onCmpError(ChoiceError.TC_MODEL_PROPERTY_ERROR)
            Log.e("f.v", e.message ?: "", e)
        }

    var consentScreen = 2
    var consentLanguageIndex = 0
    var policyVersion = 2
    var consentLanguage = "EN"
    var cmpId = 10
    var cmpVersion = 2021
    var month = 0
    var year = 0
    var publisherPurposeConsents = Vector()
    var publisherLegInts = Vector()
    var specialFeatureOptIns = Vector()
    val vendorsDisclosed = Vector()
    val publisherRestrictions = Vector()
    var purposeConsents = Vector()
    var purposeLegInts = Vector()
    var purposeOneTreatments = Vector()
    var publisherCustomLegInts = Vector()
    var vendorConsents = Vector()
    val publisherVendorConsents = Vector()
    val publisherCustomConsents = Vector()
    var vendorLegInts = Vector()
    val vendorsAllowed = Vector()
    var specialFeatures = Vector()
    var vendorLegIntOwned = Vector()
    /**
     * Built during initialization while gvl is still null. Assigning gvl later does not rebuild
     * it.
     */
    var pendingValue: ConsentTracker? = ConsentTracker(gvl)

    /**
     * Returns the policy version of the GVL, or the model's own when the GVL has none
     */
    fun getTcfPolicyVersion(): Int {
        // Falls back to policyVersion (2 by default) when there is no GVL or it carries no policy
        // version.
        return gvl?.tcfPolicyVersion ?: policyVersion
    }

    /**
     * Sets all owned items and toggles.
     */
    fun enableAllOwned() {
        // vendorConsents, vendorLegInts and publisherVendorConsents go through OwnedItemToggle
        // with modes 1, 2 and 0. The other vectors set their owned items directly.
        publisherCustomConsents.setAllOwnedItems()
        vendorConsents.forEach(OwnedItemToggle(this, 1))
        publisherLegInts.setAllOwnedItems()
        specialFeatureOptIns.setAllOwnedItems()
        publisherPurposeConsents.setAllOwnedItems()
        vendorLegInts.forEach(OwnedItemToggle(this, 2))
        val toggle = OwnedItemToggle(this, 0)
        publisherVendorConsents.forEach(toggle)
        vendorsAllowed.setAllOwnedItems()
        purposeConsents.setAllOwnedItems()
        purposeLegInts.setAllOwnedItems()
    }

    /**
     * Unsets owned items and toggles.
     */
    fun disableAllOwned() {
        // vendorLegInts is visited twice, with toggle 2 and then 3, so keep that order.
        vendorConsents.forEach(OwnedItemToggle(this, 4))
        vendorLegInts.forEach(OwnedItemToggle(this, 2))
        val vector = publisherCustomConsents
        // Unsets every key of publisherCustomConsents, not only owned ones.
        vector.unset(vector.getKeys())
        publisherVendorConsents.unsetAllOwnedItems()
        publisherPurposeConsents.unsetAllOwnedItems()
        publisherLegInts.unsetAllOwnedItems()
        specialFeatureOptIns.unsetAllOwnedItems()
        vendorLegInts.forEach(OwnedItemToggle(this, 3))
        purposeConsents.unsetAllOwnedItems()
        purposeLegInts.unsetAllOwnedItems()
    }

    /**
     * Equality and hashCode depend only on gvl, so models with different consents but the same GVL
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TcModel) return false

        return gvl == other.gvl
    }

    override fun hashCode(): Int {
        return gvl?.hashCode() ?: 0
    }

    /**
     * Only gvl is printed; consent vectors are left out.
     */
    override fun toString(): String {
        return "TCModel(" +
                "gvl=$gvl" +
                ")"
    }

    companion object {
        /**
         * Checks if there are matching purposes based on the given purpose model.
         *
         * @param p The PurposeModel object containing the purpose IDs.
         * @return True if there are matching purposes, false otherwise.
         */
        @JvmStatic
        fun hasMatchingPurposes(p: PurposeModel): Boolean {
            // True when any purpose id of p appears in the portal config's purposeIds. An empty
            // list gives false.
            val purposeIds = CmpGlobals.getPortalConfig().coreConfig.purposeIds
            val ids = p.purposeIds
            if (ids.isNotEmpty()) {
                for (purposeID in ids) {
                    if (purposeIds.contains(purposeID)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Checks if there is a matching legitimate interest based on the given purpose.
         *
         * @param model the TC model
         * @param p The PurposeModel object representing the purpose.
         * @return True if there is a matching legitimate interest, false otherwise.
         */
        @JvmStatic
        fun hasMatchingLegInt(model: TcModel, p: PurposeModel): Boolean {
            // model is not read. Only p's legIntPurposeIds are compared with the portal config.
            val legIntPurposeIds = CmpGlobals.getPortalConfig().coreConfig.legIntPurposeIds
            val ids = p.legIntPurposeIds
            if (ids.isNotEmpty()) {
                for (purposeID in ids) {
                    if (legIntPurposeIds.contains(purposeID)) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
