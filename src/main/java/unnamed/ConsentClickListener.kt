/*
 * Handles clicks on the US privacy dialog's buttons and picks the action by kind. Kind 0 reports a
 * USP dismissal that carries hasConsentAlert, then closes the dialog and its activity. Every other
 * kind writes the checkbox choice into the view model's consent state and reports the string at 37
 * to the host callback. It then saves the choice on the IO dispatcher and hands the dialog to
 * DialogAction with 0.
 */
package unnamed

import android.view.View
import com.inmobi.cmp.core.cmpapi.status.DisplayStatus
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.Regulations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Click listener for CCPA Privacy Dialog buttons.
 */
class ConsentClickListener(
    val dlg: CcpaPrivacyDialog,           // Outer reference
    val hasConsentAlert: Boolean,
    val kind: Byte,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only 0 dismisses; any other kind value, not just 1, takes the consent path.
        when (kind.toInt()) {
            0 -> {
                // User dismissed the screen - notify callback and close
                dlg.viewModel.callback
                    ?.onCMPUIStatusChanged(
                        DisplayInfo(
                            DisplayStatus.DISMISSED,
                            "User dismissed US regulations screen",
                            Regulations.USP,
                            hasConsentAlert
                        )
                    )
                dlg.dismiss()
                // Runs after dismiss; when the dialog has no activity, nothing is finished.
                dlg.getActivity()?.finish()
            }

            else -> {
                val vm      = dlg.viewModel
                val state   = vm.consentState

                // User agreed/disagreed based on checkbox
                val userConsented = dlg.consentCheckBox?.isChecked == true

                // Consent flag value
                val consentFlag = if (userConsented) 0x02 else 0x01

                // Only an exact "Y" gives 2; a missing setting or any other value gives 1.
                val mspaRule = if (vm.config.flagSetting?.value == "Y") 0x02 else 0x01

                ConsentState.setFlags(
                    state,
                    2,
                    consentFlag,
                    mspaRule
                )

                val cfg = CmpGlobals.getCmpConfig()

                // Field 89 keeps its old value when primaryValue is null, while field 90 is always
                // written, even with a null value.
                cfg.primaryValue?.let { state.setField(89, it) }
                state.setField(90, cfg.secondaryValue)
                state.setFieldValue(91, DebugFlags.value)

                // Callback to host app
                vm.callback?.onCCPAConsentGiven(
                    state.getString(37)
                )

                // Persist consent asynchronously
                GlobalScope.launch(Dispatchers.IO) {
                    // The host callback above has already fired by the time this save runs, and
                    // the save may finish after the dialog is gone.
                    vm.saveConsent(userConsented)
                }

                if (hasConsentAlert) {
                    val childFragment = dlg.childFragmentManager
                        .findFragmentByTag("d6") as? ConfirmFragment
                    // Skipped when no child tagged d6 exists or when that child is not a
                    // ConfirmFragment.
                    childFragment?.update()
                }

                dlg.getActivity()?.let {
                    // Not posted at all when the dialog has no activity.
                    ViewUtils.runOnActivity(it, DialogAction(dlg, 0))
                }
            }
        }
    }
}
