/*
 * Holds the fixed text strings for one consent screen: title, body, button and menu labels, search
 * hint and back label.
 */
package unnamed

data class LegInterestScreen(
    val title: String,
    val body: String,
    val objected: String,
    val accept: String,
    val objectAllButton: String,
    val searchBarHint: String,
    val purposesLabel: String,
    val partnersLabel: String,
    val showAllVendorsMenu: String,
    val showIABVendorsMenu: String,
    val backLabel: String
)
