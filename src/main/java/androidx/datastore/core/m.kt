/*
 * Bundles twelve two-argument functions, plus a fallback, into one Function2 keyed by a_3. Most
 * are fold steps over coroutine context elements: p0 is the accumulator, p1 the next element, and
 * the return value the new accumulator. The last two kinds look up serializers for a class and its
 * type arguments through the module a.a, which is read before the when for every kind.
 */
package androidx.datastore.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class m(@JvmField val a_3: Byte) : kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        val module = kotlinx.serialization.modules.a.a
        when (a_3.toInt()) {
            0 -> {
                val message = p0 as c1
                val error = p1 as Throwable?
                val ack = message.b
                var cause: Throwable? = error
                if (error == null) {
                    // A null error is replaced by a CancellationException with a fixed message, so
                    // R always receives a non-null cause.
                    cause = CancellationException("DataStore scope was cancelled before updateData could complete")
                }
                ack.R(kotlinx.coroutines.s(false, cause))
                return Unit
            }
            1 -> {
                val text = p0 as String
                val element = p1 as CoroutineContext.Element
                // Joins element texts. The first element goes in alone, and later ones follow a
                // comma and a space, so folding A and then B gives A, B.
                if (text.length == 0) {
                    return element.toString()
                }
                return StringBuilder(text).append(", ").append(element).toString()
            }
            2 -> {
                val context = p0 as CoroutineContext
                val element = p1 as CoroutineContext.Element
                // Removing the element's key first leaves at most one entry per key. The
                // interceptor is then pulled out and placed in the outer b call. For example,
                // context {D, X}, with D the interceptor, plus element Y gives b(D, b(Y, X)).
                val removed = context.minusKey(element.key)
                val empty = EmptyCoroutineContext
                // If the element was the only entry, it alone becomes the new context.
                if (removed === empty) {
                    return element
                }
                val interceptorKey = ContinuationInterceptor.Key
                val dispatcher = removed.get(interceptorKey) as kotlinx.coroutines.u?
                if (dispatcher == null) {
                    return kotlin.coroutines.b(element, removed)
                }
                val rest = removed.minusKey(interceptorKey)
                // When the interceptor was the only other entry, the result pairs just the
                // dispatcher and the element.
                if (rest === empty) {
                    return kotlin.coroutines.b(dispatcher, element)
                }
                return kotlin.coroutines.b(dispatcher, kotlin.coroutines.b(element, rest))
            }
            3 -> {
                val booleanValue = p0 as Boolean
                return booleanValue
            }
            4 -> {
                val context = p0 as CoroutineContext
                val element = p1 as CoroutineContext.Element
                return context.plus(element)
            }
            5 -> {
                val context = p0 as CoroutineContext
                val element = p1 as CoroutineContext.Element
                return context.plus(element)
            }
            // Uses ==, so two nulls compare as true.
            6 -> return (p0 == p1)
            7 -> {
                val intValue = p0 as Int
                return (intValue + 1)
            }
            // Counts elements of type v, with other elements leaving the accumulator unchanged.
            // Starting from 0, the first v is returned itself. A later v treats that non-Int
            // accumulator as 1 and gives 2, and the next gives 3.
            8 -> {
                val element = p1 as CoroutineContext.Element
                var count = p0
                if (element is kotlinx.coroutines.internal.v) {
                    val intValue = if (p0 is Int) p0 else 1
                    if (intValue == 0) {
                        count = element
                    } else {
                        count = (intValue + 1)
                    }
                }
                return count
            }
            9 -> {
                val element = p1 as CoroutineContext.Element
                // Keeps only elements of type v. Any other element maps to null.
                if (element is kotlinx.coroutines.internal.v) {
                    return element
                }
                return null
            }
            10 -> {
                val state = p0 as kotlinx.coroutines.internal.x
                if ((p1 as CoroutineContext.Element) is kotlinx.coroutines.internal.v) {
                    state.a
                    throw NullPointerException()
                }
                return state
            }
            11 -> {
                val type = p0 as kotlin.reflect.KClass<*>
                val list = p1 as List<*>
                // The !! turns a null result from w0 into a NullPointerException.
                val serializers = com.google.common.util.concurrent.z.w0(module, list, true)!!
                // This branch passes an h built with kind 0. The fallback below uses kind 1, wraps
                // a non-null result with Q, and returns null when o0 finds nothing.
                return com.google.common.util.concurrent.z.o0(type, serializers, kotlinx.serialization.h(list, 0.toByte()))
            }
        }
        val type = p0 as kotlin.reflect.KClass<*>
        val list = p1 as List<*>
        val serializers = com.google.common.util.concurrent.z.w0(module, list, true)!!
        val serializer = com.google.common.util.concurrent.z.o0(type, serializers, kotlinx.serialization.h(list, 1.toByte()))
        if (serializer != null) {
            return com.google.common.util.concurrent.h0.Q(serializer)
        }
        return null
    }
}
