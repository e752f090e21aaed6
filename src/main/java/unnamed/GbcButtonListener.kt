/*
 * Handles the two buttons of the GBC screen, chosen by mode. Mode 0 is the toolbar close button:
 * it reports a dismissal to the callback, then closes the fragment and its activity. Any other
 * mode is save and exit: it applies the pending choices from the child confirm fragment, starts
 * the submit in the background, and closes at once without waiting for it.
 */
package unnamed

import android.view.View
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.Regulations
import com.inmobi.cmp.core.cmpapi.status.DisplayStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GbcButtonListener(
    val fragment: GbcFragment,
    val mode: Byte
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0.toByte() -> {
                fragment.viewModel.callback?.onCMPUIStatusChanged(
                    DisplayInfo(
                        DisplayStatus.DISMISSED,
                        "User dismissed GBC screen",
                        Regulations.NA,
                        true
                    )
                )
                fragment.dismiss()
                // activity may already be null, so finish is a safe call.
                fragment.activity?.finish()
            }
            else -> {
                // "d6" is the tag GbcFragment uses when it adds the ConfirmFragment; if none is
                // found, the changes are skipped and the submit still runs.
                val confirmFragment =
                    fragment.childFragmentManager.findFragmentByTag("d6") as? ConfirmFragment
                confirmFragment?.applyChanges()
                // fails early if the view model was never initialised
                fragment.viewModel
                // GlobalScope lets the submit keep running after the fragment and activity close
                // on the next lines.
                GlobalScope.launch(Dispatchers.IO) {
                    GbcSubmitCoroutine(0).run()
                }
                fragment.dismiss()
                fragment.activity?.finish()
            }
        }
    }
}
