package com.vungle.ads.internal.embeddedbrowser

import android.content.Context
import android.webkit.WebView

/** Creates a [WebView] for the given context. */
internal object WebViewCreator : (Context) -> WebView {
  /**
   * Returns a new WebView on every call; nothing is reused.
   */
  override fun invoke(context: Context): WebView = WebView(context)
}
