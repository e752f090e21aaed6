/*
 * Supplies a new Handler bound to the main looper on every call.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.os.Handler
import android.os.Looper

internal object MainThreadHandlerProvider : () -> Any {
    override fun invoke() = Handler(Looper.getMainLooper())
}
