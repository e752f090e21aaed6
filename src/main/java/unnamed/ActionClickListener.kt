/*
 * Handles a click according to a fixed action byte: 0 closes the options dialog, and any other
 * value saves the consent choices and opens a follow-up dialog. The save path reads the selected
 * states of up to three switch lists on the dialog. It persists them through the view model,
 * updates shared consent state, then grades the combined selections into a type passed to the new
 * dialog.
 */
package unnamed

import android.view.View

class ActionClickListener(
    val dialog: MspaOptionsFragment,
    val action: Byte
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0.toByte() -> dialog.dismiss()
            else -> {
                if(DebugFlags.enabled) {
                   val customizedVendorList = dialog.childFragmentManager.findFragmentByTag("d6") as? ConfirmFragment
                    customizedVendorList?.refresh()
                }
                // A missing list, or an adapter that is not a SwitchAdapter, gives null here,
                // which counts as empty below.
                val purposesConsents = (dialog.purposesList?.adapter as? SwitchAdapter)?.items?.map { it.selectedState }
                val sensitivePurposesConsents = (dialog.sensitivePurposesList?.adapter as? SwitchAdapter)?.items?.map { it.selectedState }
                val childPurposesConsents = (dialog.childSensitivePurposesList?.adapter as? SwitchAdapter)?.items?.map { it.selectedState }

                val optedVendors = (childPurposesConsents ?: emptyList()) + (sensitivePurposesConsents ?: emptyList()) + (purposesConsents ?: emptyList())
                dialog.viewModel.savePreferences()
                ConsentViewModel.updateState()
                // 1: nothing selected, 3: everything selected, 2: mixed
                val type = when {
                    // A null state fails both checks, so [true, null] gives 2.
                    optedVendors.isEmpty() || optedVendors.all { it == false } -> 1
                    optedVendors.all { it == true } -> 3
                    else -> 2
                }

                DialogFactory.newInstance(5, type).show(dialog, androidx.core.view.inputmethod.c(dialog, 27.toByte()))
            }
        }
    }
}
