package unnamed

/**
 * Definition of a single banner.
 *
 * @property title the title of the banner
 * @property sectionTitle the section title of the banner
 * @property description the description of the banner
 * @property confirm the confirm text of the banner
 */
data class Banner(
    val title: String = "",
    val sectionTitle: String = "",
    val description: String = "",
    val confirm: String = ""
)
