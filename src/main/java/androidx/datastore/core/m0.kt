/*
 * Suspending block run on a z0 scope. It awaits a number from versions.b on owner.d(), stores it
 * in the shared IntRef, then runs a y0 for the key through i.c on the scope. If notify is set, it
 * finally passes a d built from the key's hash, that number and the key to owner.h. The byte c
 * tracks progress: 0 before the await, 1 while the await is pending, and 2 once the y0 call has
 * been started. create copies the constructor arguments into a new instance and stores the scope
 * in d.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.datastore.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

class m0(holder: Ref.IntRef, owner: n0, key: Any?, notify: Boolean, completion: Continuation<Any?>?) : SuspendLambda(2, completion), kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
    @JvmField var b: Ref.IntRef? = null
    @JvmField var c: Byte = 0
    @JvmField var d: Any? = null
    @JvmField val e: Ref.IntRef = holder
    @JvmField val f: n0 = owner
    @JvmField val g: Any? = key
    @JvmField val h: Boolean = notify

    override fun invoke(p0: Any?, p1: Any?): Any? {
        return (create(p0 as z0, p1 as Continuation<*>) as m0).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val state = this.c
        val unit = Unit
        val key = this.g
        val owner = this.f
        val holder = this.e
        val suspended = COROUTINE_SUSPENDED
        if (state.toInt() != 2) {
            val ref: Ref.IntRef?
            val scope: z0
            var value: Any? = result.value
            if (state.toInt() == 0) {
                result.throwOnFailure()
                scope = this.d as z0
                val versions = owner.d()
                this.d = scope
                this.b = holder
                this.c = 1
                val version = versions.b(this)
                if (version === suspended) return suspended
                value = version
                ref = holder
            } else if (state.toInt() == 1) {
                ref = this.b
                scope = this.d as z0
                result.throwOnFailure()
            } else {
                androidx.recyclerview.widget.e0.k("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // The awaited value must be a Number. Its Int value is written into holder, which the
            // notify step later reads.
            ref!!.element = (value as Number).toInt()
            this.d = null
            this.b = null
            this.c = 2
            // If the scope's c flag is already set, the block stops here through e0.k and returns
            // null, skipping both the y0 call and the notify step.
            if (scope.c.get()) {
                androidx.recyclerview.widget.e0.k("This scope has already been closed.")
                return null
            }
            if (i.c(scope.a, y0(scope, key, null), this) === suspended) return suspended
        } else {
            result.throwOnFailure()
        }
        // With notify false, nothing is sent to owner.h. A null key hashes to 0, so key null with
        // version 3 sends d(0, 3, null).
        if (!this.h) return unit
        owner.h.c(androidx.datastore.core.d(key?.hashCode() ?: 0, holder.element, key))
        return unit
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = m0(this.e, this.f, this.g, this.h, completion as Continuation<Any?>)
        lambda.d = value
        return lambda as Continuation<Unit>
    }
}
