/*
 * A two-argument callback for forEach over entries of numeric key to Boolean grant, writing each
 * entry into target. Mode 0 adds a pair of the index and a lowercased granted or denied status to
 * a list. Any other mode stores the grant in a map under the index as text. Target must match the
 * mode's collection type, or the cast fails.
 */
package unnamed

import com.inmobi.cmp.core.model.portalconfig.GBCConsentValue
import java.util.Locale
import kotlin.jvm.internal.Lambda

class ConsentEntryFunction(
    val target: Any,
    val mode: Byte
) : Lambda<Any>(2), Function2<Any, Any, Any> {
    override fun invoke(key: Any, value: Any): Any {
        when (mode) {
            0.toByte() -> {
                val idx = (key as Number).toInt()
                val granted = value as Boolean
                val list = target as ArrayList<Pair<Int, String>>
                val status = if (granted) {
                    // Locale.ROOT keeps the lowercase status the same on any device locale.
                    GBCConsentValue.GRANTED.value.lowercase(Locale.ROOT)
                } else {
                    GBCConsentValue.DENIED.value.lowercase(Locale.ROOT)
                }
                list.add(Pair(idx, status))
            }
            else -> {
                val idx = (key as Number).toInt()
                val granted = value as Boolean
                val map = target as LinkedHashMap<String, Boolean>
                // The key becomes its decimal text, so 3 is stored under "3"; a repeated key
                // overwrites the earlier value.
                map[idx.toString()] = granted
            }
        }
        // Always returns Unit, since forEach ignores the result.
        return Unit
    }
}
