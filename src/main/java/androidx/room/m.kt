@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.room

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation that re-enters [androidx.datastore.core.l0.a] when it is resumed.
 */
class m(
    val store: androidx.datastore.core.l0,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit of stateFlags and keeps the other bits, then hands this continuation
        // back to store.a.
        stateFlags = stateFlags or Int.MIN_VALUE
        // Returns what store.a returns, which is either its value or the suspension marker.
        return store.a(null, this as Continuation<Any?>)
    }
}
