package com.vungle.ads.internal.embeddedbrowser

/**
 * The embedded browser policy: the store-view pattern, the optional InAppInstall URL, the scheme whitelist
 * and the app store URL pattern.
 */
internal data class EmbeddedBrowserPolicy(
    val storeViewPattern: Regex?,
    val iiUrl: String?,
    val storeViewPatternInvalid: String?,
    val schemeWhitelist: Set<String>,
    val appStoreUrlPattern: Regex?,
)
