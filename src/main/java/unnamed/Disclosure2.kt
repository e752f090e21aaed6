/*
 * Puts a Disclosure into ListEntry form; toString prints it as Disclosure(info=...).
 */
package unnamed

internal data class Disclosure2(val info: Disclosure) : ListEntry() {
    override fun toString(): String = "Disclosure(info=$info)"
}
