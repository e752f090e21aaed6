/*
 * Optional font source, name and size; any field may be null.
 */
package unnamed

data class FontDetail(
    val fontUrl: String?,
    val fontName: String?,
    val fontSize: Int?
)
