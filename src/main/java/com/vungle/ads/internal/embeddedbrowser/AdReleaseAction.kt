package com.vungle.ads.internal.embeddedbrowser

import com.vungle.ads.internal.util.Logger

/**
 * Runs when an ad is released. If the ad still owns the browser session, the ownership is dropped and the
 * session requests are replaced by copies from `copyWithoutAppOpened()`; the browser stays open.
 */
internal class AdReleaseAction(private val expectedOwner: Any?) : () -> Unit {
    override fun invoke() {
        // Only the owning ad may detach itself. Identity, not equals.
        if (BrowserSessionManager.ownerRef?.get() === expectedOwner) {
            BrowserSessionManager.ownerRef = null
            // Both the stored session and the activity's pending request are replaced, so neither
            // copy keeps the released ad's request.
            BrowserSessionManager.session?.let { BrowserSessionManager.session = it.copyWithoutAppOpened() }
            BrowserSessionManager.activityRef?.get()?.let { activity ->
                activity.pendingRequest = activity.pendingRequest?.copyWithoutAppOpened()
            }
            Logger.i("EmbeddedBrowser", "[release] ad released, the browser stays open")
        }
    }
}
