/*
 * Keeps one q1 value in the holder a: b() reads it, a() hands a collector to the holder, and c()
 * moves it to a new value under fixed rules. c() retries its read-decide-write pass until a.e
 * accepts the expected and updated pair, so concurrent callers cannot overwrite each other's
 * result.
 */
package androidx.datastore.core

// Holds a state flow; c() moves it to a new state depending on the current one.
class l0 {
    @JvmField
    val a: kotlinx.coroutines.flow.d0

    constructor() {
        // The no-argument form starts the holder at r1.b, which c() treats like an h1 and replaces
        // with any new state.
        a = kotlinx.coroutines.flow.d0(r1.b)
    }

    constructor(size: Int) {
        val values = IntArray(size)
        a = kotlinx.coroutines.flow.d0(values)
    }

    // Continuation state machine that forwards to the flow's collect, which never returns.
    fun a(
        collector: androidx.room.d0,
        continuation: kotlin.coroutines.jvm.internal.c
    ) {
        val frame: androidx.room.m
        // A frame whose sign bit in c is set is being resumed; clearing the bit reuses it instead
        // of allocating a new one.
        if (continuation is androidx.room.m && (continuation.c and Int.MIN_VALUE) != 0) {
            continuation.c -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = androidx.room.m(this, continuation)
        }
        val result = frame.a
        val label = frame.c
        if (label != 0) {
            if (label == 1) {
                kotlin.a.e(result)
                throw unnamed.p(9.toByte())
            }
            androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
            return
        }
        kotlin.a.e(result)
        // Label 1 is stored before delegating, so a resume of this frame lands in the branch that
        // throws.
        frame.c = 1
        a.a(collector, frame)
    }

    fun b(): q1 = a.d() as q1

    fun c(newState: q1) {
        var flow: kotlinx.coroutines.flow.d0
        var expected: Any?
        var updated: Any?
        do {
            // Rereads a on every pass, so a lost race is decided again against the newest value.
            flow = a
            expected = flow.d()
            val current = expected as q1?
            updated = when {
                current is h1 || current == r1.b -> newState
                // Example: a current d with a = 3 yields to a newState with a = 5, but stays when
                // newState.a is 2.
                current is d -> if (newState.a > current.a) newState else current
                // c() never replaces a v0 once it is stored.
                current is v0 -> current
                else -> {
                    // Any other current value leaves the holder unchanged after calling l.n().
                    com.google.firebase.sessions.l.n()
                    return
                }
            }
            // The flow keeps null values as its own null marker.
            val nullMarker = kotlinx.coroutines.flow.internal.b.b
            if (expected == null) {
                expected = nullMarker
            }
            if (updated == null) {
                updated = nullMarker
            }
        } while (!flow.e(expected, updated))
    }
}
