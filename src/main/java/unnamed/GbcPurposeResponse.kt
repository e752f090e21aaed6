/*
 * Holds a language, a banner and a purposes list with value equality: equals compares all three,
 * hashCode folds their hashes with a 31 multiplier, and toString prints them.
 */
package unnamed

class GbcPurposeResponse(
    val language: String? = "",
    val banner: Banner = Banner(15, null, null),
    val purposes: List<Any> = emptyList()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GbcPurposeResponse) return false
        if (language != other.language) return false
        if (banner != other.banner) return false
        if (purposes != other.purposes) return false

        return true
    }

    override fun hashCode(): Int {
        // Language may be null, and Kotlin's hashCode on a null receiver gives 0.
        var result = language.hashCode()
        result = 31 * result + banner.hashCode()
        result = 31 * result + purposes.hashCode()
        return result
    }

    override fun toString(): String {
        return "GBCPurposeResponse(language=$language, banner=$banner, purposes=$purposes)"
    }
}
