/*
 * A two-argument callback, called with an index and a Boolean, that only ever sets the shared
 * BooleanRef to false and never back to true; the kind byte picks which Boolean value does that.
 */
package unnamed

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

// Clears the flag on an unchecked (kind 0) or checked (other kinds) item
class ClearFlagLambda(private val flag: Ref.BooleanRef, private val kind: Byte) :
    Lambda<Any?>(2), kotlin.jvm.functions.Function2<Any?, Any?, Any?> {

    override fun invoke(index: Any?, checked: Any?): Any? {
        when (kind) {
            0.toByte() -> {

                val videoId: Int = (index as Number).toInt()
                if (!(checked as Boolean)) {
                    flag.element = false
                }
            }

            else -> {

                val videoId: Int = (index as Number).toInt()
                // Other kinds invert kind 0: (3, true) clears the flag, while (3, false) returns
                // with the flag unchanged.
                if (!(checked as Boolean)) {
                    return Unit
                }
                this.flag.element = false
            }

        }
        return Unit
    }
}
