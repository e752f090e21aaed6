/*
 * Resume frame for t on b. It stores the resumed result in a, flags the label in c and calls b.t
 * with this frame, so t continues from where it suspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.datastore.core

import kotlin.coroutines.jvm.internal.ContinuationImpl

class n(@JvmField val b: com.google.firebase.messaging.s, completion: ContinuationImpl) : ContinuationImpl(completion) {
    @JvmField var a: Any? = null
    @JvmField var c: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.a = result.value
        // Sets the sign bit of the label to mark a resumed call.
        c = c or Int.MIN_VALUE
        return b.t(this)
    }
}
