/*
 * Consent-or-pay settings, defaulting to no countries and ActionButtonSettings(false, false).
 */
package unnamed

internal data class ConsentOrPayConfig(
    val countries: ArrayList<Country> = ArrayList(),
    val actionButtonSettings: ActionButtonSettings = ActionButtonSettings(false, false)
) {
}
