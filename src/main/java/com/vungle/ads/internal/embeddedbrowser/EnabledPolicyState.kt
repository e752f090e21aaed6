/*
 * Wraps an embedded browser policy as a ConfigResult, printed as Enabled(policy=...).
 */
package com.vungle.ads.internal.embeddedbrowser

internal data class EnabledPolicyState(val policy: EmbeddedBrowserPolicy) : ConfigResult() {
    override fun toString(): String = "Enabled(policy=$policy)"
}
