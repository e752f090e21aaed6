/*
 * Each instance is one of four stages of a two-argument suspend lambda. create and invoke always
 * build a new instance with the same stage and the constructor's scope, so started begins false.
 * On the first invokeSuspend pass, each stage sets started and returns whatever its call returns,
 * which is either the lambda's result or a suspension marker passed up to the caller. When the
 * instance is resumed, started is true, so the pass rethrows a failure or returns the resumed
 * value as the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

/* Stages 0 and 2 call scope.x; stages 1 and 3 run stage 0 or 2 through kotlinx.coroutines.a0.B with 500 ms. */
internal class RetryDelayCoroutine(
    val scope: kotlinx.coroutines.e0,
    completion: Continuation<Any?>?,
    val stage: Byte
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>?, Any?> {

    /**
     * False on a fresh instance and set to true just before the call that may suspend, so that a
     * later resume takes the other branch.
     */
    var started: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Any?> {
        // Any stage value other than 0, 1 or 2 maps to stage 3; for example, stage 7 becomes 3.
        return when (stage.toInt()) {
            0 -> RetryDelayCoroutine(scope, completion as Continuation<Any?>, 0)
            1 -> RetryDelayCoroutine(scope, completion as Continuation<Any?>, 1)
            2 -> RetryDelayCoroutine(scope, completion as Continuation<Any?>, 2)
            else -> RetryDelayCoroutine(scope, completion as Continuation<Any?>, 3)
        }
    }

    override fun invoke(scopeValue: CoroutineScope, completion: Continuation<Any?>?): Any? {
        return when (stage.toInt()) {
            // The copy receives the constructor's scope, not scopeValue, and starts at once with
            // Result.success(Unit).
            0 -> RetryDelayCoroutine(scope, completion, 0).invokeSuspend(Result.success(Unit))
            1 -> RetryDelayCoroutine(scope, completion, 1).invokeSuspend(Result.success(Unit))
            2 -> RetryDelayCoroutine(scope, completion, 2).invokeSuspend(Result.success(Unit))
            else -> RetryDelayCoroutine(scope, completion, 3).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (stage.toInt()) {
            0 -> {
                return if (started) {
                    if (started) {
                        result.throwOnFailure()
                        // Reached on resume: a failed result is rethrown above, so this returns
                        // the successful value.
                        result.getOrNull()
                    } else {
                        androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    result.throwOnFailure()
                    // Set before scope.x, because if that call suspends and later resumes this
                    // instance, the resume branch must run.
                    started = true
                    scope.x(this)
                }
            }
            1 -> {
                return if (started) {
                    if (started) {
                        result.throwOnFailure()
                        result.getOrNull()
                    } else {
                        androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    result.throwOnFailure()
                    // The inner stage-0 lambda shares this scope and has no completion of its own.
                    val inner = RetryDelayCoroutine(scope, null, 0)
                    started = true
                    // The return value of B goes straight back; if it is the suspension marker,
                    // the caller suspends until this instance is resumed.
                    kotlinx.coroutines.a0.B(500L, inner, this)
                }
            }
            2 -> {
                return if (started) {
                    if (started) {
                        result.throwOnFailure()
                        result.getOrNull()
                    } else {
                        androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    result.throwOnFailure()
                    started = true
                    scope.x(this)
                }
            }
            else -> {
                return if (started) {
                    if (started) {
                        result.throwOnFailure()
                        result.getOrNull()
                    } else {
                        androidx.recyclerview.widget.e0.c("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    result.throwOnFailure()
                    val inner = RetryDelayCoroutine(scope, null, 2)
                    started = true
                    kotlinx.coroutines.a0.B(500L, inner, this)
                }
            }
        }
    }
}
