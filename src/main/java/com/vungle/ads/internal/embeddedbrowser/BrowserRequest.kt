package com.vungle.ads.internal.embeddedbrowser

import com.vungle.ads.internal.util.AdTracker

/**
 * Everything needed to open one browser session.
 *
 * [policy] drives the navigation decisions (see [UrlRouter.checkPolicy]); [source] and [logEntry]
 * are attached to error reports; [onAppOpened] is optional.
 */
internal data class BrowserRequest(
  val url: String,
  val policy: EmbeddedBrowserPolicy,
  val logEntry: AdTracker?,
  val source: AdData,
  val requestedOrientation: Int,
  val onAppOpened: (() -> Unit)? = null,
) {
  /**
   * Hand-written so the output starts with "Request(" rather than the class name; it prints the
   * url unredacted.
   */
  override fun toString(): String =
    "Request(url=$url, policy=$policy, logEntry=$logEntry, source=$source, " +
      "requestedOrientation=$requestedOrientation, onAppOpened=$onAppOpened)"

  /**
   * Every field but the callback is carried over unchanged, so the copy never holds the original
   * onAppOpened.
   */
  companion object {
    /** A copy of [request] without [onAppOpened]. */
    fun copyWithoutAppOpened(request: BrowserRequest): BrowserRequest =
      BrowserRequest(
        url = request.url,
        policy = request.policy,
        logEntry = request.logEntry,
        source = request.source,
        requestedOrientation = request.requestedOrientation,
        onAppOpened = null,
      )
  }
}
