/*
 * Wraps a dialog holding only a spinner; dismiss does nothing when nothing is showing.
 */
package fi.selbenix.booklibraryui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * A progress spinner over the screen that blocks touches until dismissed.
 */
class ModalSpinner(context: Context) {
    private val dialog = Dialog(context).apply {
        setContentView(ProgressBar(context))
        // Back key and outside touches can't close it; only dismiss does.
        setCancelable(false)
        // Transparent window, so only the spinner shows over the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
