/*
 * Immutable description of one stored item: its identifier, type, maximum age in seconds and
 * domain. It also holds the purpose and feature lists it belongs to, plus an optional opt-out
 * flag.
 */
package unnamed

import java.util.ArrayList

data class Disclosure(
    val identifier: String,
    val type: String,
    val maxAgeSeconds: Int,
    val domain: String,
    val purposes: ArrayList<*>,
    val specialPurposes: ArrayList<*>,
    val features: ArrayList<*>,
    val specialFeatures: ArrayList<*>,
    val optOut: Boolean?
)
