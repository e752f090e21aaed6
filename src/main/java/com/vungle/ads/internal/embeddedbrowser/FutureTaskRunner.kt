/*
 * Exposes a FutureTask as a function that runs it when invoked.
 */
package com.vungle.ads.internal.embeddedbrowser

import java.util.concurrent.FutureTask

internal class FutureTaskRunner(private val futureTask: FutureTask<*>) : () -> Unit {
    override fun invoke() {
        futureTask.run()
    }
}
