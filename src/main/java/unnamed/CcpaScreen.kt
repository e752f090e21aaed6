/*
 * Immutable text for a CCPA screen: title, body, link labels and back label.
 */
package unnamed

data class CcpaScreen(
    val title: String,
    val body: List<Any?>,
    val deleteDataLinkText: String,
    val accessDataLinkText: String,
    val privacyPolicyLinkText: String,
    val backLabel: String
)
