/*
 * One-argument functions chosen by a descriptor byte: capitalizing text, formatting a byte as hex,
 * taking a Throwable without acting on it, and passing US regulation consent to the ChoiceCmp
 * callback. The companion holds one shared instance per descriptor, and invoke dispatches on that
 * byte. Descriptor 4 and any other byte reach the else branch, which behaves like descriptor 2.
 */
package unnamed

import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ChoiceError
import kotlin.jvm.internal.Lambda
import java.util.Locale

internal class CmpFunction(private val descriptor: Byte, arity: Int) : Lambda<Any>(arity), Function1<Any?, Any> {
    companion object {
        @JvmField
        val CAPITALIZE = CmpFunction(0, 1)

        @JvmField
        val TO_HEX = CmpFunction(1, 1)

        @JvmField
        val ERROR_HANDLER = CmpFunction(2, 1)

        @JvmField
        val US_CONSENT_CALLBACK = CmpFunction(3, 1)

        @JvmField
        val ERROR_HANDLER_FALLBACK = CmpFunction(4, 1)
    }

    override fun invoke(p1: Any?): Any {
        when (descriptor) {
            0.toByte() -> {
                // Lower-cases the text and title-cases its first character
                val str = p1 as String
                // The whole string is lower-cased with the root locale and the first letter is
                // then upper-cased with the default locale, so "hELLO wORLD" becomes "Hello
                // world".
                var result: String = str.lowercase()
                if (result.isNotEmpty()) {
                    val sb: StringBuilder = StringBuilder()
                    val first: Char = result.get(0)
                    var upperCase: String
                    if (Character.isLowerCase(first)) {
                        upperCase = java.lang.String.valueOf(
                            first
                        )
                            .uppercase(Locale.getDefault())
                        // A first letter whose upper case is several characters keeps only the
                        // first of them upper, e.g. 'ß' gives "SS" and then "Ss"; code 329 keeps
                        // its full upper-case form.
                        if (upperCase.length > 1) {
                            if (first.code != 329) {
                                var substring: String = upperCase.substring(1)
                                    .lowercase()
                                substring = Character.valueOf(
                                    upperCase.get(0)
                                )
                                    .toString() + substring
                                upperCase = substring
                            }
                        } else {
                            val valueOf: String = java.lang.String.valueOf(first)
                            val upperCase2: String = valueOf.uppercase()
                            // When the default locale's upper case agrees with the root upper
                            // case, the title-case form is used instead; a locale-specific result
                            // such as Turkish 'i' to 'İ' is kept.
                            if (upperCase == upperCase2) {
                                val titleCase = Character.toTitleCase(first)
                                upperCase = java.lang.String.valueOf(titleCase)
                            }
                        }
                    } else {
                        upperCase = java.lang.String.valueOf(first)
                    }
                    val substring2: String = result.substring(1)
                    result = sb.append(upperCase).append(substring2).toString()
                }
                return result
            }

            1.toByte() -> {
                // Two lower-case hex digits of a byte
                return String.format(
                    "%02x",
                    (p1 as Number).toByte()
                )
            }

            2.toByte() -> {
                val error = p1 as Throwable
                return Unit
            }

            3.toByte() -> {
                // Reports saving errors when there is no data or no callback
                val usRegulationData = p1 as USRegulationData?
                val callbackSafe = usRegulationData?.let { c ->
                    ChoiceCmp.callback?.let {
                        it.onReceiveUSRegulationsConsent(c)
                    }
                }
                // callbackSafe is null when the data or ChoiceCmp.callback is null; with no
                // callback set, the error report is skipped as well.
                if (callbackSafe == null) {
                    ChoiceCmp.callback?.onCmpError(ChoiceError.ERROR_WHILE_SAVING_CONSENT)
                }
                return Unit
            }

            else -> {
                val error = p1 as Throwable
                return Unit
            }
        }
    }


}
