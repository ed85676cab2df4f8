package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * The edit text holds the active box's character and the cursor sits after it, so a typed
 * character lands after the old one. The box takes the character just before the cursor: the one
 * typed, or an empty string once the text is deleted.
 */
class PuzzleViewTextWatcher(private val editText: EditText, private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        val cursor = editText.selectionEnd
        val end = if (cursor in 1..text.length) cursor else text.length
        onChange(if (end > 0) text.substring(end - 1, end) else "")
    }
}
