package unnamed

/**
 * The information for each stack in the view.
 * @property id      The id of the stack in the system.
 * @property label   The label of the stack in the system.
 * @property state   The state of the stack in the system.
 */
internal data class StackInfo(
    val id: Int,
    val label: String,
    val state: String,
)
