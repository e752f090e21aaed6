/*
 * Pairs an optional compiled regex with an optional reason string.
 */
package com.vungle.ads.internal.embeddedbrowser

internal data class CompiledPattern(val regex: Regex?, val invalidReason: String?)
