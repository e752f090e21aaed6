/*
 * Wraps one WebView's forward navigation as a no-argument function to call later.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.webkit.WebView

/** Navigates a [WebView] forward. */
internal class GoForwardAction(private val webView: WebView) : () -> Unit {
  override fun invoke() { webView.goForward() }
}
