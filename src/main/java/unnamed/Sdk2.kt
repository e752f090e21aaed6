package unnamed

/**
 * Class representing an SDK (Software Development Kit) entry.
 *
 * @property info The details of the SDK.
 */
class Sdk(
    val info: SdkData
) : ListEntry() {

    /**
     * Equality depends only on info, matching hashCode, so entries with equal info collapse in
     * sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Sdk) return false
        return info == other.info
    }

    override fun hashCode(): Int {
        return info.hashCode()
    }

    override fun toString(): String {
        return "Sdk(info=$info)"
    }
}
