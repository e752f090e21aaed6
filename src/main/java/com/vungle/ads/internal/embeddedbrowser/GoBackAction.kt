/*
 * Wraps one WebView's back navigation as a no-argument function to call later.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.webkit.WebView

/** Navigates a [WebView] back. */
internal class GoBackAction(private val webView: WebView) : () -> Unit {
  override fun invoke() { webView.goBack() }
}
