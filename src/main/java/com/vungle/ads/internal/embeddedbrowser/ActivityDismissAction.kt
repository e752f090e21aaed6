package com.vungle.ads.internal.embeddedbrowser

/**
 * Closes the currently-open browser activity (via [BrowserSessionManager.activityRef]) with the
 * close reason "ad_dismissed".
 *
 * Closes only if [owner] is still the current session owner, so a dismissal meant for an earlier
 * session never closes a newer one.
 */
internal class ActivityDismissAction(private val owner: Any) : () -> Unit {
  override fun invoke() {
    // Identity check: a cleared or replaced owner makes this a no-op.
    if (BrowserSessionManager.ownerRef?.get() !== owner) return
    val activity = BrowserSessionManager.activityRef?.get() ?: return
    // Set before finish() so the reason is in place when finishing starts.
    activity.closeReason = "ad_dismissed"
    activity.finish()
  }
}
