/*
 * Continuation frame for n0.j. Each resume stores the result in b, flags the label d and calls c.j
 * with null, false and this frame, so j can continue from the state saved in a, b and d.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.datastore.core

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class l0(@JvmField val c: n0, completion: ContinuationImpl) : ContinuationImpl(completion) {
    @JvmField var a: Ref.IntRef? = null
    @JvmField var b: Any? = null
    @JvmField var d: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.b = result.value
        // Sets the sign bit of the label to mark a resumed call.
        d = d or Int.MIN_VALUE
        return c.j(null, false, this)
    }
}
