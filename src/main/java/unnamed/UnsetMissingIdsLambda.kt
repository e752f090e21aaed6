package unnamed

import com.inmobi.cmp.core.model.Vector

import kotlin.jvm.internal.Lambda

/* Unsets an id in the target vector when the allowed vector is present and does not contain that id. */
internal class UnsetMissingIdsLambda(
    val allowed: Vector?,
    val target: Vector
) : Lambda<Unit>(2), Function2<Int, Boolean, Unit> {
    override fun invoke(p1: Int, p2: Boolean) {
        val allowed = this.allowed
        // A null allowed vector leaves target untouched. p2 is never read.
        if (allowed != null && !allowed.contains(p1)) {
            target.unset(p1)
        }
    }
}
