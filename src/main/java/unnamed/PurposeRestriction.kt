package unnamed

/**
 * A restriction on a purpose
 *
 * @property purposeId denotes the purpose ID
 * @property restrictionType denotes the restriction type
 */
data class PurposeRestriction(
    val purposeId: Int,
    val restrictionType: RestrictionTypeValue
) {

    /**
     * Returns the purposeId-restrictionType hash string
     *
     * @returns the purposeId-restrictionType hash string
     */
    @Throws(androidx.concurrent.futures.b::class)
    fun toHashString(): String {
        // Ids of zero or below throw instead of producing a hash.
        if (purposeId <= 0) {
            val message = kotlin.jvm.internal.j.g(": TCModelError, cannot hash invalid PurposeRestriction", "f.l")
            throw androidx.concurrent.futures.b(message, 5)
        }
        // For example, purposeId 3 with a restriction value of 1 gives "3-1".
        return "${purposeId}-${restrictionType.value.toInt()}"
    }
}
