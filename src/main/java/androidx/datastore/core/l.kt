/*
 * Bundles twelve one-argument callbacks, plus a fallback, into one Function1, picked by the byte
 * a_3 and working on the single captured object b. The first constructor always selects kind 6 and
 * stores the mutex. The second constructor accepts any object and kind. The branches range from
 * cleanup when a store completes, through small string helpers, to building serialization
 * descriptors. Kinds outside 0 to 11 set the cache's k flag to true.
 */
package androidx.datastore.core

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref

class l : kotlin.jvm.functions.Function1<Any?, Any?> {
    @JvmField val a_3: Byte
    @JvmField val b: Any?
    constructor(mutex: kotlinx.coroutines.sync.b, waiter: kotlinx.coroutines.sync.a) {
        this.a_3 = 6
        this.b = mutex
    }

    constructor(captured: Any?, kind: Byte) {
        this.a_3 = kind
        this.b = captured
    }

    override fun invoke(p0: Any?): Any? {
        val unit = Unit
        val target = b
        when (a_3.toInt()) {
            0 -> {
                val store = target as n0
                val lazyResource = store.j
                val cause = p0 as Throwable?
                if (cause != null) {
                    store.h.c(a1(cause))
                }
                // The w0 returned by getValue is closed only when a() returns true. Otherwise the
                // branch returns Unit without touching the value.
                if (lazyResource.a()) {
                    (lazyResource.getValue() as w0).close()
                }
                return unit
            }
            1 -> {
                val scope = target as kotlinx.coroutines.internal.d
                val file = p0 as File
                return i1(scope.a, file)
            }
            2 -> {
                val owner = target as androidx.constraintlayout.motion.widget.i0
                val database = p0 as androidx.sqlite.db.framework.c
                // Overwrites the owner's f field with the database passed in and returns Unit.
                owner.f = database
                return unit
            }
            3 -> {
                val source = target as com.google.firebase.sessions.k0
                val exception = p0 as c
                // Logs a warning that includes the exception. It then returns a fresh j0 built
                // from a_3.a(null), with its other two arguments null.
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", exception)
                return com.google.firebase.sessions.j0(source.a_3.a(null), null, null)
            }
            4 -> {
                // Identity, not equality, decides the self case. A collection that contains itself
                // therefore prints (this Collection) instead of recursing.
                if (p0 === target as kotlin.collections.AbstractCollection<*>) {
                    return "(this Collection)"
                } else {
                    // A null element prints as null, because the nullable toString extension is
                    // used here.
                    return p0.toString()
                }
            }
            5 -> {
                val groups = target as kotlin.text.j
                val index = p0 as Int
                return groups.b(index)
            }
            6 -> {
                val mutex = target as kotlinx.coroutines.sync.b
                mutex.f(null)
                return unit
            }
            7 -> {
                val serializer = target as kotlinx.serialization.e
                val builder = p0 as kotlinx.serialization.descriptors.a
                kotlinx.serialization.descriptors.a.a(builder, "type", kotlinx.serialization.internal.p1.b)
                // The value element is a descriptor named kotlinx.serialization.Polymorphic
                // followed by the result of f() in angle brackets. It has kind g.c and no
                // sub-descriptors.
                kotlinx.serialization.descriptors.a.a(builder, "value", com.google.firebase.components.s.f("kotlinx.serialization.Polymorphic<" + (serializer.a_3 as kotlin.jvm.internal.e).f() + ">", kotlinx.serialization.descriptors.g.c, emptyArray<kotlinx.serialization.descriptors.e>()))
                builder.b = kotlin.collections.u.a
                return unit
            }
            8 -> {
                val descriptor = target as kotlinx.serialization.descriptors.e
                val index = p0 as Int
                // Formats one element as its name from g, a colon and a space, then a() of its own
                // descriptor.
                return descriptor.g(index) + ": " + descriptor.i(index).a()
            }
            9 -> {
                val triple = target as kotlinx.serialization.internal.q1
                val builder = p0 as kotlinx.serialization.descriptors.a
                // Adding first, second and third in this order fixes their indexes at 0, 1 and 2.
                kotlinx.serialization.descriptors.a.a(builder, "first", triple.a.getDescriptor())
                kotlinx.serialization.descriptors.a.a(builder, "second", triple.b.getDescriptor())
                kotlinx.serialization.descriptors.a.a(builder, "third", triple.c.getDescriptor())
                return unit
            }
            10 -> {
                val encoder = target as kotlinx.serialization.json.internal.u
                val element = p0 as kotlinx.serialization.json.m
                // The key is the result of X0 over a_3, cast to String. The element is then
                // written under that key with M.
                encoder.M(kotlin.collections.k.X0(encoder.a_3) as String, element)
                return unit
            }
            11 -> {
                val ref = target as Ref.ObjectRef<Any?>
                val element = p0 as kotlinx.serialization.json.m
                // Each call overwrites ref.element, so after several calls only the last element
                // passed in remains.
                ref.element = element
                return unit
            }
        }
        val cache = target as okhttp3.internal.cache.g
        okhttp3.internal.g.a_3
        cache.k = true
        return unit
    }
}
