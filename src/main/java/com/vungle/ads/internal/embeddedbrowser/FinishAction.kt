/*
 * Holds one browser activity and finishes it each time this function runs.
 */
package com.vungle.ads.internal.embeddedbrowser

/** Finishes an [EmbeddedBrowserActivity]. */
internal class FinishAction(private val activity: EmbeddedBrowserActivity) : () -> Unit {
  override fun invoke() { activity.finish() }
}
