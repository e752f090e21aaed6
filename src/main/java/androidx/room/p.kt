/*
 * Packs several unrelated one-argument callbacks into a single function object, choosing the
 * behaviour by the tag byte fixed at construction. Each call casts target and arg to the types
 * that tag expects, then either mutates target, adds elements to a descriptor builder, or returns
 * a computed value. A tag paired with the wrong target type fails with ClassCastException.
 */
package androidx.room

import android.util.Log

import kotlinx.serialization.internal.p1
import kotlinx.serialization.internal.q1

class p(val target: Any?, val tag: Byte) : (Any?) -> Any? {

    /**
     * Creates the tag-4 variant with the lock as target, so each call runs f(null) on that lock.
     */
    constructor(lock: kotlinx.coroutines.sync.b, owner: kotlinx.coroutines.sync.a) : this(lock, 4)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        return when (tag) {
            0.toByte() -> {
                (target as androidx.constraintlayout.motion.widget.i0).f = arg as androidx.sqlite.db.framework.c
                Unit
            }

            1.toByte() -> {
                val holder = target as com.google.firebase.sessions.k0
                arg as androidx.datastore.core.c
                // The corruption exception is logged, not rethrown, and a new j0 is returned as
                // the replacement value.
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", arg)
                com.google.firebase.sessions.j0(holder.a.a(null), null, null)
            }

            2.toByte() -> {
                // Reference equality catches a collection that contains itself, giving a
                // placeholder instead of endless recursion.
                if (arg === target) "(this Collection)" else arg.toString()
            }

            3.toByte() -> {
                (target as kotlin.text.j).b(arg as Int)
            }

            4.toByte() -> {
                (target as kotlinx.coroutines.sync.b).f(null)
                Unit
            }

            5.toByte() -> {
                val serializer = target as kotlinx.serialization.e<Any?>
                arg as kotlinx.serialization.descriptors.a
                // Adds two elements, type and value; the value descriptor's name wraps the result
                // of f() on serializer.a.
                kotlinx.serialization.descriptors.a.a(arg, "type", p1.b)
                kotlinx.serialization.descriptors.a.a(
                    arg,
                    "value",
                    com.google.firebase.components.k.g(
                        "kotlinx.serialization.Polymorphic<" + (serializer.a as kotlin.jvm.internal.e).f() + '>',
                        kotlinx.serialization.descriptors.g.b,
                    ),
                )
                arg.b = kotlin.collections.u.a
                Unit
            }

            6.toByte() -> {
                val descriptor = target as kotlinx.serialization.descriptors.e
                val index = arg as Int
                // For example, index 0 named id gives "id: " followed by b() of that element's
                // descriptor.
                descriptor.e(index) + ": " + descriptor.i(index).b()
            }

            7.toByte() -> {
                target as q1<*, *, *>
                arg as kotlinx.serialization.descriptors.a
                // Elements go in first, second, third order, matching target's a, b and c
                // serializers.
                kotlinx.serialization.descriptors.a.a(arg, "first", target.a.descriptor)
                kotlinx.serialization.descriptors.a.a(arg, "second", target.b.descriptor)
                kotlinx.serialization.descriptors.a.a(arg, "third", target.c.descriptor)
                Unit
            }

            8.toByte() -> {
                val receiver = target as kotlinx.serialization.json.internal.u
                receiver.M(kotlin.collections.k.P0(receiver.a) as String, arg as kotlinx.serialization.json.m)
                Unit
            }

            9.toByte() -> {
                (target as kotlin.jvm.internal.r).a = arg as kotlinx.serialization.json.m
                Unit
            }

            else -> {
                // Tags other than 0 to 9 land here and set k to true.
                target as okhttp3.internal.cache.g
                // Reads the shared time zone field; the value itself is not used.
                okhttp3.internal.f.a
                target.k = true
                Unit
            }
        }
    }

}
