/*
 * Pairs an optional lastUpdated value with an insertion-ordered, string-keyed map.
 */
package unnamed

internal data class IabApprovedCmpList(
    val lastUpdated: Long? = null,
    val cmpInfoMap: LinkedHashMap<String, Any> = LinkedHashMap()
)
