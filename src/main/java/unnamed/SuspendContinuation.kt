// ContinuationImpl is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resumes a CoroutineBody by passing this continuation back to the owner's execute method.
 */
internal class SuspendContinuation(

    private val owner : CoroutineBody,
    completion : Continuation<Any?>?

) : ContinuationImpl(completion) {

    /**
     * Free fields for execute to store state between suspensions.
     */
    var sourceState : CoroutineBody? = null

    var result : Any? = null

    var stateBits : Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {

        this.result = result
        // Sets the sign bit of stateBits while keeping its other bits.
        this.stateBits = stateBits or Int.MIN_VALUE

        return owner.execute(this)

    }

}
