/*
 * Holds a font size and an optional typeface as a value type whose equality, hash and text form
 * all use both fields.
 */
package unnamed

import android.graphics.Typeface

class FontSettings(val fontSize: Float?) {

    var fontTypeface: Typeface? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FontSettings) return false

        // fontTypeface is a mutable var, so equality and hash change whenever it is reassigned.
        if (fontTypeface != other.fontTypeface) return false
        if (fontSize != other.fontSize) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fontTypeface?.hashCode() ?: 0
        result = 31 * result + (fontSize?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Font(fontTypeface=$fontTypeface, fontSize=$fontSize)"
    }
}
