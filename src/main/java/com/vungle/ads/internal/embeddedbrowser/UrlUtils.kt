/*
 * Checks, classifies, redacts and compares URL strings. isHttpUrl accepts only validateUrl's code
 * 0, and checkPolicy applies it before any pattern matching. urlsMatch compares normalizeUrl
 * results so that differences in case, default ports and trailing slashes are ignored.
 */
package com.vungle.ads.internal.embeddedbrowser

import java.net.URI

internal object UrlUtils {
    fun String?.isHttpUrl(): Boolean = validateUrl() == 0

    /**
     * Returns 0 for a valid http(s) URL with a host, 1 for a null or empty string, 2 if the URL cannot be
     * parsed or has no host, and 3 for any other scheme.
     */
    fun String?.validateUrl(): Int {
        if (isNullOrEmpty()) return 1
        val uri = try {
            URI(this)
        } catch (e: Throwable) {
            return 2
        }
        val scheme = uri.scheme?.lowercase()
        return if (scheme != "http" && scheme != "https") {
            3
        } else {
            return if (uri.host.isNullOrEmpty()) {
                2
            } else {
                0
            }
        }
    }

    /**
     * Anything isHttpUrl rejects is cancelled. A set store-view pattern decides alone, with a
     * match giving PolicyStoreView and a miss ExternalAppDecision, so appStoreUrlPattern is
     * consulted only when storeViewPattern is null.
     */
    fun String.checkPolicy(policy: EmbeddedBrowserPolicy): NavigationDecision {
        // `about:blank` is not checked against the policy.
        if (isAboutBlank()) return ExternalAppDecision
        if (!isHttpUrl()) return CancelDecision
        val storeViewPattern = policy.storeViewPattern
        return when {
            storeViewPattern?.containsMatchIn(this) == true -> PolicyStoreView
            policy.storeViewPattern != null -> ExternalAppDecision
            policy.appStoreUrlPattern?.containsMatchIn(this) == true -> PolicyStoreView
            else -> ExternalAppDecision
        }
    }

    /**
     * The 11-character prefix is matched ignoring case and must end the string or be followed by
     * '#' or '?': "ABOUT:BLANK?x" passes, "about:blankx" fails. Shorter strings fail the prefix
     * check, so this[11] is never read past the end.
     */
    fun String.isAboutBlank(): Boolean =
        regionMatches(0, "about:blank", 0, 11, ignoreCase = true) &&
            (length == 11 || this[11] == '#' || this[11] == '?')

    // Reduces a URL to its scheme and host (without user info) for logging.
    fun String?.redactUrl(): String = when {
        this == null -> "null"
        this == "about:blank" -> this
        // Without "://" only the text before the first colon survives, so "mailto:a@b" becomes
        // "mailto:<redacted>".
        contains("://").not() -> "${substringBefore(':')}:<redacted>"
        else -> {
            val scheme = substringBefore("://")
            val authority = substringAfter("://", this).substringBefore('/').substringBefore('?').substringBefore('#')
            val host = authority.substringAfter('@')
            "$scheme://$host"
        }
    }

    fun String.normalizeUrl(): String? {
        return try {
            val uri = URI(this).normalize()

            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()

            val isDefaultPort =
                (scheme == "https" && uri.port == 443) ||
                    (scheme == "http" && uri.port == 80)

            val port = if (uri.port == -1 || isDefaultPort) "" else ":${uri.port}"
            val path = uri.path.orEmpty().trimEnd('/')
            val query = uri.query?.let { "?$it" }.orEmpty()

            buildString {
                append(scheme)
                append("://")
                append(host)
                append(port)
                append(path)
                append(query)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null on either side, including two nulls, never matches. Equal strings match without
     * parsing; otherwise both must normalize and the results must be equal.
     */
    fun String?.urlsMatch(other: String?): Boolean {
        if (this == null || other == null) return false
        if (this == other) return true

        val normalizedA = this.normalizeUrl()
        val normalizedB = other.normalizeUrl()
        if (normalizedA == null || normalizedB == null) return false
        return normalizedA == normalizedB
    }
}
