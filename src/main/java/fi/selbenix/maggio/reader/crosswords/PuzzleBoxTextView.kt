package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

/**
 * Edit text that takes keyboard input for the active box and also turns Tab and Delete into puzzle
 * navigation.
 */
internal class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener) :
    AppCompatEditText(context) {
    interface PuzzleBoxTextViewListener {
        fun switchOrientation()
        fun goBack()
    }

    private inner class InputConnection(target: android.view.inputmethod.InputConnection, mutable: Boolean) :
        InputConnectionWrapper(target, mutable) {
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Only key-down is checked, so each press triggers once rather than twice.
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_TAB -> {
                        listener.switchOrientation()
                    }

                    KeyEvent.KEYCODE_DEL -> {
                        // The key reaches the edit text later, through the window. A box that holds
                        // a character loses it; from an empty box focus moves back first, so the
                        // previous box's character is the one erased.
                        if (this@PuzzleBoxTextView.text.isNullOrEmpty()) {
                            listener.goBack()
                        }
                    }
                }
            }
            // The event is still passed on, so Delete also removes the character in the edit text.
            return super.sendKeyEvent(event)
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        // Throws if the base class returns no connection.
        val connection = super.onCreateInputConnection(outAttrs)!!
        return InputConnection(connection, true)
    }
}
