/*
 * Models a sensitive purpose as a value object whose equality, hash and text form cover all six
 * fields, including the mutable value flag.
 */
package unnamed

class SensitivePurpose(val id: Int, val order: Int, val title: String?, val description: String?, val nationalIds: ArrayList<*>) {
    /**
     * Starts false but may be set to null; changing it changes the results of equals and hashCode.
     */
    var value: Boolean? = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensitivePurpose) return false

        if (id != other.id) return false
        if (order != other.order) return false
        if (title != other.title) return false
        if (value != other.value) return false
        if (description != other.description) return false
        // The lists are compared element by element, so two purposes whose national ID lists have
        // equal contents match.
        if (nationalIds != other.nationalIds) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + order.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + nationalIds.hashCode()
        return result
    }

    override fun toString(): String {
        return "MSPASensitivePurpose(id=$id, order=$order, title=$title, value=$value, description=$description, nationalIds=$nationalIds)"
    }
}
