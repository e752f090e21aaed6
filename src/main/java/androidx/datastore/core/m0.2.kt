/*
 * Holds the suspended state of n0.a: the latest result goes in c, e gets its sign bit set to mark
 * a resume, and n0.a is called again with this frame.
 */
package androidx.datastore.core

import java.io.FileInputStream

class m0(
    @JvmField val d: n0,
    continuation: kotlin.coroutines.jvm.internal.c?,
) : kotlin.coroutines.jvm.internal.c(continuation) {
    @JvmField
    var a: Any? = null

    @JvmField
    var b: FileInputStream? = null

    @JvmField
    var c: Any? = null

    @JvmField
    var e: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.c = result
        e = e or Int.MIN_VALUE
        return n0.a(d, this)
    }
}
