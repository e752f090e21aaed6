/*
 * Handles the clicks of a consent dialog's buttons, where mode picks the action: 0 closes the
 * dialog, 1 turns off and any other value turns on the flagged items' bits in the shared consent
 * model. Both bulk paths build their item lists from the dialog's flags through the view model,
 * then redraw.
 */
package unnamed

import android.view.View

class ConsentButtonListener(
    val dialog: ConsentDialog,
    val mode: Byte
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0.toByte() -> {
                dialog.dismiss()
            }
            // Clears both bit sets for the listed entry ids, so these items read as not consented
            // until set again.
            1.toByte() -> {
                val consentModel = dialog.viewModel.consentModel
                val flags = dialog.flags
                
                val legItems = dialog.viewModel.collectFlags(flags)
                for (item in legItems) {
                    // Legitimate-interest bits are changed by each item's entry id. Opt-in bits
                    // for the special feature items are changed separately below.
                    consentModel.purposeLegInts.unset(item.entry.id)
                }
                
                // The special feature list is built from the same flags as the list above, so both
                // bit sets change for one selection.
                val featureItems = dialog.viewModel.buildSpecialFeatureItems(flags)
                for (item in featureItems) {
                    consentModel.specialFeatureOptIns.unset(item.entry.id)
                }
                
                // Redraws the dialog's items after the model changes; without it, switches keep
                // showing the old state.
                dialog.refreshItems()
            }
            else -> {
                val consentModel = dialog.viewModel.consentModel
                val flags = dialog.flags
                
                val legItems = dialog.viewModel.collectFlags(flags)
                for (item in legItems) {
                    consentModel.purposeLegInts.set(item.entry.id)
                }
                
                val featureItems = dialog.viewModel.buildSpecialFeatureItems(flags)
                for (item in featureItems) {
                    consentModel.specialFeatureOptIns.set(item.entry.id)
                }
                
                // Redraws the items after the bits are set, as the clear path does.
                dialog.refreshItems()
            }
        }
    }
}
