/*
 * Hands the outcome of a completed future to a continuation. A cancelled future leads to l(null),
 * a value resumes the continuation normally, and an ExecutionException resumes it with its cause.
 * Kind 0 reads the value through h.h, while any other kind calls get in a loop that rides out
 * interrupts.
 */
package androidx.concurrent.futures

import com.google.common.util.concurrent.c0

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.l

// Resumes a continuation with the outcome of a completed future, or cancels it if the future was cancelled.
class p(@JvmField val future: c0<*>, @JvmField val continuation: l<Any?>, @JvmField val kind: Byte) : Runnable {
    override fun run() {
        when (kind) {
            0.toByte() -> {
                // Checked first, so the read below runs only on a future that was not cancelled.
                if (future.isCancelled) {
                    continuation.l(null)
                    return
                }
                try {
                    continuation.resumeWith(Result.success(h.h(future)))
                } catch (t: ExecutionException) {
                    continuation.resumeWith(Result.failure(t.cause!!))
                }
            }
            else -> {
                if (future.isCancelled) {
                    continuation.l(null)
                    return
                }
                // Remembers a swallowed interrupt so that finally can restore the thread's
                // interrupt flag.
                var interrupted = false
                try {
                    val result = try {
                        // Keep waiting through interrupts; the interrupt flag is restored afterwards.
                        var value: Any? = null
                        while (true) {
                            try {
                                // Each InterruptedException leads to a retry, so the loop ends
                                // only when get returns or throws something else.
                                value = future.get()
                                break
                            } catch (ignored: InterruptedException) {
                                interrupted = true
                            }
                        }
                        value
                    } finally {
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                    continuation.resumeWith(Result.success(result))
                } catch (e: ExecutionException) {
                    // As in kind 0, the continuation gets the wrapped cause rather than the
                    // ExecutionException.
                    continuation.resumeWith(Result.failure(e.cause!!))
                }
            }
        }
    }
}
