/*
 * Saved state for resuming ChoiceCmp.loadCmpList: each resume stores the incoming result, sets the
 * sign bit of label and calls loadCmpList again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import com.inmobi.cmp.ChoiceCmp
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation of ChoiceCmp.loadCmpList
internal class LoadCmpListContinuation(val cmp: ChoiceCmp, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value

        label = label or Int.MIN_VALUE


        return cmp.loadCmpList(this)
    }
}
