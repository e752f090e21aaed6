package com.vungle.ads.internal.embeddedbrowser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vungle.ads.internal.protos.Sdk
import com.vungle.ads.internal.util.Logger2

/**
 * Routes every navigation through [UrlRouter.checkPolicy] and delegates the resulting action to
 * [EmbeddedBrowserActivity]. Handing off to the advertiser app is only allowed for a main-frame
 * navigation that carries a gesture within [TAP_TO_NAVIGATION_MS] of the last recorded tap, or for
 * a redirect that follows such a navigation.
 */
internal class BrowserWebViewClient(
  private val policy: EmbeddedBrowserPolicy,
  private val callback: BrowserCallback,
  private val clock: () -> Long = UptimeClock,
) : WebViewClient() {

  /**
   * The url SSL errors are matched against; it changes only on a new url or on a main-frame
   * navigation the WebView loads itself.
   */
  private var lastUrl: String? = null
  private var lastGestureTime: Long? = null
  // Whether the current navigation chain may open the advertiser app.
  private var appHandoffAllowed = true
  // Set on a main-frame SSL error for an url, so the main-frame error that may follow for the same
  // url is not reported a second time.
  private var errorReportedForUrl: String? = null

  /**
   * Starts a fresh chain: re-allows app handoff and clears the SSL de-duplication mark.
   */
  internal fun resetForNewUrl(url: String?) {
    appHandoffAllowed = true
    lastUrl = url
    errorReportedForUrl = null
  }

  /** Records the time of the latest tap on the view. */
  internal fun recordTapTime() { lastGestureTime = clock() }

  /**
   * Button states come from the view, so nothing is updated without one.
   */
  override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
    if (view == null) return
    Logger2.debug("EmbeddedBrowser", "[page] committed ${UrlRouter.redactUrl(url)}")
    callback.updateDomainLabel(url)
    callback.updateNavigationButtons(view.canGoBack(), view.canGoForward())
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    Logger2.debug("EmbeddedBrowser", "[page] started ${UrlRouter.redactUrl(url)}")
    // Cleared at each start so a failure from an earlier navigation doesn't keep this page hidden.
    callback.pageLoadFailed = false
  }

  override fun onPageCommitVisible(view: WebView?, url: String?) {
    Logger2.debug("EmbeddedBrowser", "[page] visible ${UrlRouter.redactUrl(url)}")
    callback.updateDomainLabel(url)
    // Reveal the page once content is visible, unless this navigation already failed.
    if (!callback.pageLoadFailed) {
      // Once set, store urls go to the store view instead of the app-url path.
      callback.pageShown = true
      callback.hideErrorView()
    }
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    Logger2.debug("EmbeddedBrowser", "[page] finished ${UrlRouter.redactUrl(url)}")
    callback.onPageLoaded(url)
  }

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val url = request.url.toString()
    // Subframe navigations never change appHandoffAllowed or lastUrl; only a custom scheme may
    // leave, and only while the chain still allows handoff.
    if (!request.isForMainFrame) {
      if (appHandoffAllowed && SchemeUtils.hasCustomScheme(url) &&
        callback.handleCustomScheme(request.hasGesture(), url)
      ) {
        Logger2.debug("EmbeddedBrowser", "[nav] SUBFRAME custom scheme opened the advertiser app")
        return true
      }
      val what = if (SchemeUtils.hasCustomScheme(url)) "custom scheme not opened" else "loaded in the frame"
      Logger2.debug(
        "EmbeddedBrowser",
        "[nav] SUBFRAME $what gesture=${request.hasGesture()} url=${UrlRouter.redactUrl(url)}",
      )
      // false lets the frame load the url itself.
      return false
    }
    val isRedirect = request.isRedirect
    // A redirect keeps the app-handoff permission of the navigation that led to it; any other
    // main-frame navigation gets it only with a gesture shortly after the last recorded tap.
    val clickTrigger: ClickTrigger?
    if (isRedirect == true) {
      clickTrigger = if (appHandoffAllowed) ClickTrigger.REDIRECT else null
    } else {
      val last = lastGestureTime
      // Tap at 5000 ms: a gesture navigation at 5800 (800 <= 1000) may open the app; at 6200 it
      // may not, and redirects after it inherit the refusal.
      if (last != null && request.hasGesture() && clock() - last <= TAP_TO_NAVIGATION_MS) {
        clickTrigger = ClickTrigger.USER_TAP
        appHandoffAllowed = true
      } else {
        appHandoffAllowed = false
        clickTrigger = null
      }
    }
    val handled = deliverNavigation(
      url = url,
      reason = "mainFrame gesture=${request.hasGesture()} redirect=$isRedirect app_check=${clickTrigger != null}",
      clickTrigger = clickTrigger,
      hasGesture = request.hasGesture(),
    )
    // Only a url the WebView will load itself becomes the url that SSL errors are matched against.
    if (!handled) {
      lastUrl = url
      errorReportedForUrl = null
    }
    return handled
  }

  @Suppress("DEPRECATION")
  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    // The legacy path never has a trigger, so it can never open the app.
    if (url == null) return false
    return deliverNavigation(url, "legacy", clickTrigger = null, hasGesture = false)
  }

  private fun deliverNavigation(url: String, reason: String, clickTrigger: ClickTrigger?, hasGesture: Boolean): Boolean {
    val decision = UrlRouter.checkPolicy(url, policy)
    Logger2.debug("EmbeddedBrowser", "[nav] $reason decision=${decision.javaClass.simpleName} url=${UrlRouter.redactUrl(url)}")
    return when (decision) {
      is ExternalAppDecision ->
        clickTrigger != null && callback.handleAppUrl(url, clickTrigger)
      is PolicyStoreView -> {
        // Before any page has been shown, a store url is treated like an app url and needs a
        // trigger.
        if (callback.pageShown) {
          callback.handleStoreUrl(url)
        } else {
          clickTrigger != null && callback.handleAppUrl(url, clickTrigger)
        }
      }
      is CancelDecision -> {
        // The navigation is always cancelled; a custom scheme may still be passed out while
        // handoff is allowed.
        if (appHandoffAllowed && SchemeUtils.hasCustomScheme(url)) {
          callback.handleCustomScheme(hasGesture, url)
        }
        Logger2.debug("EmbeddedBrowser", "non-http(s) navigation cancelled")
        true
      }
      // Allowed web destination: let the WebView load it.
      AllowedWeb -> false
    }
  }

  @Suppress("DEPRECATION")
  override fun onReceivedError(
    view: WebView?,
    errorCode: Int,
    description: String?,
    failingUrl: String?,
  ) {
  }

  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    if (request != null && request.isForMainFrame) {
      val failingUrl = request.url.toString()
      // Already reported by onReceivedSslError for the same url.
      if (failingUrl == errorReportedForUrl) return
      val description = "${error?.errorCode}: ${error?.description}"
      Logger2.debug("EmbeddedBrowser", "[page] main-frame error $description url=${UrlRouter.redactUrl(request.url.toString())}")
      callback.showLoadError(failingUrl, error?.errorCode)
    }
  }

  // The load is always cancelled; only an SSL failure on the current main-frame url is reported as a
  // load error, so a sub-resource SSL failure never replaces a good page.
  override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
    // Cancelled first, so the load never proceeds past an SSL error, whatever the url.
    handler?.cancel()
    val failingUrl = error?.url
    // SSL errors on any other url, such as a sub-resource, are not shown.
    if (failingUrl != null && failingUrl == lastUrl) {
      Logger2.debug("EmbeddedBrowser", "[page] main-frame ssl error primary=${error?.primaryError} url=${UrlRouter.redactUrl(failingUrl)}")
      // Marked so the main-frame error that may follow for the same url is not reported again.
      errorReportedForUrl = failingUrl
      callback.showLoadError(failingUrl, ERROR_FAILED_SSL_HANDSHAKE)
    }
  }

  override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
    Logger2.error("EmbeddedBrowser", "render process gone")
    val activity = callback
    // With no pending request nothing is sent, but the activity still finishes.
    activity.pendingRequest?.let { r ->
      BrowserAnalytics.sendError(
        reason = Sdk.SDKError.Reason.EMBEDDED_BROWSER_NAVIGATION_FAILED,
        ad = r.source,
        tpat = r.logEntry,
        message = "reason=render_process_gone",
      )
    }
    activity.closeReason = "render_process_gone"
    activity.finish()
    // Returning true stops the system from killing the app; the WebView must not be used again, so
    // the activity finishes.
    return true // handled: don't crash the host app
  }

  companion object {
    /**
     * Same value as WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, so SSL failures share the code space
     * of normal load errors.
     */
    private const val ERROR_FAILED_SSL_HANDSHAKE = -11
    // Maximum time between a recorded tap and a navigation it may authorize.
    private const val TAP_TO_NAVIGATION_MS = 1000L
  }
}
