/*
 * Vendor blacklist and whitelist entries plus Google whitelist strings, all empty by default.
 */
package unnamed

internal data class PremiumProperties(
    val vendorBlacklist: ArrayList<VendorBlackWhitelist> = ArrayList(),
    val vendorWhitelist: ArrayList<VendorBlackWhitelist> = ArrayList(),
    val googleWhitelist: ArrayList<String> = ArrayList()
) {
}
