/*
 * A ConfigResult case that carries only a reason string.
 */
package com.vungle.ads.internal.embeddedbrowser

internal data class InvalidResult(val reason: String) : ConfigResult() {
  /**
   * Prints as Invalid(...) instead of the default data-class name.
   */
  override fun toString(): String = "Invalid(reason=$reason)"
}
