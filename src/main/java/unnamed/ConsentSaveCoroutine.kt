/*
 * Saves consent as a suspend lambda that runs in two passes. create and invoke each build a fresh
 * instance with the same context and accepted flag, and invoke runs the first pass at once. That
 * pass turns the store's pending items into a ConsentPayload, writes two values through the
 * store's PrefsEditor, empties pending, and calls store.save with this instance as its
 * continuation; a suspension marker from save is passed straight up. When save later resumes the
 * instance, started is true, so the pass only rethrows a failure and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

import java.util.ArrayList

/*
 * Builds a consent payload from the pending items and saves it through the store.
 */
internal class ConsentSaveCoroutine(
    val context: ConsentContext,
    val accepted: Boolean,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>?, Any?> {

    var started: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Any?> {
        return ConsentSaveCoroutine(context, accepted, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>?): Any? {
        return ConsentSaveCoroutine(context, accepted, completion).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val started = this.started
        if (started) {
            if (!started) {
                androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            result.throwOnFailure()
        } else {
            result.throwOnFailure()
            val context = this.context
            val store: PendingConsentStore = context.store
            // accepted = true gives flipped = false, so action is "Reject" and choice is "all";
            // accepted = false gives "All" and "none".
            val flipped: Boolean = (accepted xor true)
            val mode: String = context.config.getText(37)
            // Set before save, so that resuming this instance skips building the payload again.
            this.started = true
            val settings: PrefsEditor = store.state
            val pending = store.pending
            val action: String = if (flipped) {
                "All"
            } else {
                "Reject"
            }
            val choice: String = if (flipped) {
                "none"
            } else {
                "all"
            }
            val consent: String? = CmpUtils.getConsentString()
            val stored: ArrayList<Any?> = ArrayList()
            // The items are copied before pending is cleared below, so the payload still holds
            // them after the store is emptied.
            stored.addAll(pending)
            // Stays null unless CmpUtils.hasItems is true.
            val allowedVendors: ArrayList<Any?>? = if (CmpUtils.hasItems) {
                val list: ArrayList<Any?> = ArrayList()
                CmpUtils.items.forEach(ItemCollector(list, 0))
                list
            } else {
                null
            }
            val payload: ConsentPayload = ConsentPayload(
                stored, action, choice, null, null,
                null, null, null, mode, consent, allowedVendors, null, 2296
            )
            settings.putBoolean(78, true)
            settings.putString(93, consent ?: "")
            pending.clear()
            val recordResult: Any? = store.save(3, payload, PrivacyRegulation.USP, this)
            return if (recordResult === COROUTINE_SUSPENDED) {
                recordResult
            } else {
                Unit
            }
        }
        return Unit
    }
}
