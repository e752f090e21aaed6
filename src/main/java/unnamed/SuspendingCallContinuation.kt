@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for a suspending call to a [ConsentRepository.load].
 *
 * @property owner our current receiver that will be used as subject for the suspending call
 * @param completion the continuation of the calling coroutine
 */
internal class SuspendingCallContinuation(
    val owner: ConsentRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {

    var lastOwner: ConsentRepository? = null

    /** The latest result. */
    var result: Any? = null

    /** Current state; the sign bit marks a resumed call. */
    var label: Int = 0

    /**
     * Stores the result and re-enters load with this continuation.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks a resumed call and keeps the state bits below it.
        this.label = (this.label or Integer.MIN_VALUE)
        return this.owner.load(this)
    }
}
