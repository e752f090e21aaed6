/*
 * Runs an update of the value held in c.a with the lock a held. a() takes the lock, checks the
 * flag b.a, passes the current value to the caller's transform, and, when the result differs,
 * writes it to d through j() before storing it in c.a. The frame l carries the lock, the
 * references and the pending value across the three points where it can suspend. The lock is
 * released on both the normal path and the exception path.
 */
package androidx.datastore.core

class m(
    @JvmField val a: kotlinx.coroutines.sync.b,
    @JvmField val b: kotlin.jvm.internal.o,
    @JvmField val c: kotlin.jvm.internal.r,
    @JvmField val d: k0
) {
    // Continuation state machine: under the lock, rejects calls once initialization is complete,
    // applies the transform and writes the value only when it changed.
    fun a(transform: h, continuation: kotlin.coroutines.jvm.internal.c): Any? {
        var block: kotlin.jvm.functions.p = transform
        val frame: l
        // A frame whose sign bit in h is set is being resumed, and is reused once the bit is
        // cleared.
        if (continuation is l && (continuation.h and Int.MIN_VALUE) != 0) {
            continuation.h -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = l(this, continuation)
        }
        var result = frame.f
        val label = frame.h
        val suspended = kotlin.coroutines.intrinsics.a.COROUTINE_SUSPENDED
        val lock: kotlinx.coroutines.sync.b
        val ref: kotlin.jvm.internal.r
        lateinit var storage: k0
        lateinit var initialized: kotlin.jvm.internal.o
        var newValue: Any? = null
        // 1: lock acquired, 2: transform finished, 3: value written to storage
        val resumePoint: Int
        when (label) {
            0 -> {
                kotlin.a.e(result)
                // The transform, lock, flag, reference and storage are saved into the frame before
                // locking, so a resume at label 1 can restore them.
                frame.a = transform
                lock = a
                frame.b = lock
                initialized = b
                frame.c = initialized
                ref = c
                frame.d = ref
                storage = d
                frame.e = storage
                frame.h = 1
                if (lock.d(frame) === suspended) {
                    return suspended
                }
                resumePoint = 1
            }
            1 -> {
                storage = frame.e
                ref = frame.d
                initialized = frame.c as kotlin.jvm.internal.o
                lock = frame.b as kotlinx.coroutines.sync.b
                block = frame.a as kotlin.jvm.functions.p
                kotlin.a.e(result)
                resumePoint = 1
            }
            // Label 2 resumes after the transform, with its output in result.
            2 -> {
                storage = frame.c as k0
                ref = frame.b as kotlin.jvm.internal.r
                lock = frame.a as kotlinx.coroutines.sync.b
                resumePoint = 2
            }
            // Label 3 resumes after the storage write, and the value to keep was saved in frame.c.
            3 -> {
                newValue = frame.c
                ref = frame.b as kotlin.jvm.internal.r
                lock = frame.a as kotlinx.coroutines.sync.b
                resumePoint = 3
            }
            else -> {
                androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        val value: Any? = try {
            if (resumePoint == 1) {
                if (initialized.a) {
                    throw IllegalStateException(
                        "InitializerApi.updateData should not be called after " +
                                "initialization is complete."
                    )
                }
                val current = ref.a
                frame.a = lock
                frame.b = ref
                frame.c = storage
                // d and e are cleared because nothing after the transform reads them.
                frame.d = null
                frame.e = null
                frame.h = 2
                result = block.invoke(current, frame)
                if (result === suspended) {
                    return suspended
                }
            } else {
                kotlin.a.e(result)
            }
            if (resumePoint != 3) {
                // The comparison uses equals, so a transform that returns an equal value skips the
                // write. Example: current 5 and result 5 write nothing; a result of 6 calls j(6,
                // false) and then sets c.a to 6.
                if (result != ref.a) {
                    frame.a = lock
                    frame.b = ref
                    frame.c = result
                    frame.h = 3
                    if (storage.j(result, false, frame) === suspended) {
                        return suspended
                    }
                    newValue = result
                    // c.a changes only after j() returns, so a write that throws leaves the old
                    // value in place.
                    ref.a = newValue
                }
            } else {
                ref.a = newValue
            }
            // Returns c.a, the stored value, whether it changed or not.
            ref.a
        } catch (t: Throwable) {
            // The lock is released before the exception propagates, so a failing transform or
            // write does not leave it held.
            lock.f(null)
            throw t
        }
        lock.f(null)
        return value
    }
}
