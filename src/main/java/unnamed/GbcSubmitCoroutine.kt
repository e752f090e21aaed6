/*
 * Runs one of several background steps chosen by mode. Mode 0 records the Confirm click, turns
 * each GBC purpose into a status pair, sorts the whole choice into "All", "Reject" or "Partial",
 * stores that type and sends a log. Modes 1 to 3 run a ViewModelTask with a different code on the
 * IO dispatcher, and mode 1 does so only when the config option is enabled. Any other mode shows
 * the CMP.
 */
package unnamed

import com.inmobi.cmp.ChoiceCmp
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GbcSubmitCoroutine(val mode: Byte) {

    suspend fun run(): Any? {
        return when (mode) {
            0.toByte() -> {
                val cl = ConsentLogger.tracker
                cl.addAction("Confirm", "click")
                val consents = cl.actions
                val purposes = CmpUtils.gbcConsents
                
                val consentList = ArrayList<Pair<Int, String>>()
                // Fills consentList with one (index, status) pair per purpose, in the order
                // gbcConsents gives them.
                purposes.forEach(ConsentEntryFunction(consentList, 0))
                
                // The flag starts true and is passed to ClearFlagLambda over every purpose; if it
                // is still true, the type is "All", otherwise a second flag with mode 1 chooses
                // "Reject" or "Partial".
                val allGranted = Ref.BooleanRef()
                allGranted.element = true
                purposes.forEach(ClearFlagLambda(allGranted, 0))
                val type: String
                if (allGranted.element) {
                    type = "All"
                } else {
                    val allDenied = Ref.BooleanRef()
                    allDenied.element = true
                    purposes.forEach(ClearFlagLambda(allDenied, 1))
                    type = if (allDenied.element) "Reject" else "Partial"
                }
                
                // The record takes a copy of the actions, so clearing the shared list next does
                // not empty it.
                val scope = ConsentRecord(ArrayList(consents), type, consentList)
                // Clearing keeps these actions out of the next submission's record.
                consents.clear()
                cl.storage.putString(93, type)
                cl.sendLog(3, scope, PrivacyRegulation.NR)
                Unit
            }
            1.toByte() -> {
                val viewModel = ChoiceCmp.viewModel
                if (viewModel.config.options.enabled) {
                    withContext(Dispatchers.IO) {
                        ViewModelTask(viewModel, 4).run()
                    }
                } else {
                    // With the option off, no task runs and an empty ConsentResult is returned.
                    ConsentResult()
                }
            }
            2.toByte() -> {
                val viewModel = ChoiceCmp.viewModel
                withContext(Dispatchers.IO) {
                    ViewModelTask(viewModel, 1).run()
                }
            }
            3.toByte() -> {
                val viewModel = ChoiceCmp.viewModel
                withContext(Dispatchers.IO) {
                    ViewModelTask(viewModel, 5).run()
                }
            }
            else -> {
                ChoiceCmp.showCMP()
                Unit
            }
        }
    }
}
