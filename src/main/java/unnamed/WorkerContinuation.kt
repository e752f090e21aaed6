/*
 * Resumes ConsentWorker.doWork: it stores the incoming result, sets the sign bit of label and
 * calls doWork again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation of ConsentWorker.doWork
internal class WorkerContinuation(val worker: ConsentWorker, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var savedWorker: ConsentWorker? = null

    var result: Any? = null

    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Result.value is internal to the standard library, so the file suppresses the visibility
        // checks to read it.
        this.result = result.value

        label = label or Int.MIN_VALUE


        return worker.doWork(this)
    }
}
