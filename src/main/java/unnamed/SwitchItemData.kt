/*
 * Describes one row in a switch list: its id and name, an optional on/off state, display and item
 * types, tag flag, text and an optional counter. toString prints the view type by name instead of
 * by number.
 */
package unnamed

data class SwitchItemData(
    val value: SwitchValue = SwitchValue(),
    var selectedState: Boolean? = null,
    val viewType: Int = 1,
    val itemType: Int = 1,
    val isTagEnabled: Boolean = true,
    val text: String = "",
    val counter: Int? = null
) {
    override fun toString(): String {
        // View types are printed by name
        val viewTypeName = when (viewType) {
            1 -> "NORMAL"
            2 -> "DESCRIPTION"
            3 -> "LABEL"
            4 -> "NON_SWITCH"
            else -> "null"
        }
        return "SwitchItemData(value=$value, selectedState=$selectedState, viewType=$viewTypeName" +
            ", itemType=${com.google.common.base.b.s(itemType)}, isTagEnabled=$isTagEnabled" +
            ", text=$text, counter=$counter)"
    }
}
