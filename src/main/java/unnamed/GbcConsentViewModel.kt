package unnamed

import com.inmobi.cmp.ChoiceCmpCallback
import com.inmobi.cmp.core.model.portalconfig.GBCConsentValue

import java.util.ArrayList

/**
 * A ViewModel for GBC consent values
 */
internal class GbcConsentViewModel(
    val prefs: PrefsEditor,
    val callback: ChoiceCmpCallback?,
    val dataSource: GbcDataSource?,
    val repository: PortalConfig?
) : androidx.lifecycle.y0() {

    companion object {
        /**
         * Get the GBC consent value of the item matching the purpose name
         *
         * @returns GRANTED if the matching item is selected, otherwise DENIED
         */
        @JvmStatic
        fun getGbcConsentValue(purposeName: String, purposeItems: ArrayList<SwitchItemData>): GBCConsentValue {
            // Takes the first item whose id equals the id mapped from purposeName. The mapping is
            // evaluated again for each item checked.
            val item: SwitchItemData? = purposeItems.firstOrNull {
                return@firstOrNull it.item.id == CmpUtils.purposeIdFor(purposeName)
            }
            // No match and a null or false selectedState both give DENIED. Only an explicit true
            // grants.
            return if (item == null) {
                GBCConsentValue.DENIED
            } else if (item.selectedState == true) {
                GBCConsentValue.GRANTED
            } else {
                GBCConsentValue.DENIED
            }
        }
    }
}
