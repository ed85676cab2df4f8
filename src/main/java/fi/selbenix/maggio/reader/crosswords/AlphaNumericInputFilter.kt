package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps letters and digits (of any alphabet) and drops every other character typed or pasted.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            if (Character.isLetterOrDigit(source[i])) kept.append(source[i])
        }
        // null accepts the input as it is.
        return if (kept.length == end - start) null else kept
    }
}
