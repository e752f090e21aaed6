/*
 * Delivers the outcome of saving US regulation consent to the callback held by the view model.
 * Modes 0 and 1 first refresh shared consent state and otherwise act alike, while other modes skip
 * that refresh. A non-null USRegulationData goes to onReceiveUSRegulationsConsent, and a null
 * result reports ERROR_WHILE_SAVING_CONSENT.
 */
package unnamed

import com.inmobi.cmp.ChoiceCmpCallback
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ChoiceError

class UsRegulationCallback(
    val viewModel: ConsentViewModel,
    val mode: Byte
) : (Any?) -> Unit {

    override fun invoke(result: Any?) {

        when (mode) {
            0.toByte() -> {
                // result must be USRegulationData or null; any other type makes the cast throw.
                val body = result as USRegulationData?
                ConsentViewModel.updateState()
                val call = if (body != null) {
                    viewModel.callback
                } else {
                    null
                }
                // call is null whenever body is null, so this branch needs both a result and a
                // registered callback.
                if (body != null && call != null) {
                    call.onReceiveUSRegulationsConsent(body)
                } else {
                    viewModel.callback?.onCmpError(ChoiceError.ERROR_WHILE_SAVING_CONSENT)
                }
            }
            1.toByte() -> {
                val body = result as USRegulationData?
                ConsentViewModel.updateState()
                val call = if (body != null) {
                    viewModel.callback
                } else {
                    null
                }
                if (body != null && call != null) {
                    call.onReceiveUSRegulationsConsent(body)
                } else {
                    viewModel.callback?.onCmpError(ChoiceError.ERROR_WHILE_SAVING_CONSENT)
                }
            }
            else -> {
                val callback: ChoiceCmpCallback? = viewModel.callback
                val body = result as USRegulationData?
                if (body != null && callback != null) {
                    callback.onReceiveUSRegulationsConsent(body)
                } else {
                    // With no callback set, neither success nor error is reported.
                    callback?.onCmpError(ChoiceError.ERROR_WHILE_SAVING_CONSENT)
                }
            }
        }
    }
}
