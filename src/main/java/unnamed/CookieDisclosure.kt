/*
 * Cookie disclosures and SDK entries, both empty lists unless given.
 */
package unnamed

data class CookieDisclosure(

    val disclosures: ArrayList<Disclosure> = ArrayList(),

    val sdks: List<SdkObject> = ArrayList()
) {
}
