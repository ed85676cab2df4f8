/*
 * Shows the details action-bar menu button and wires its click handler only in BOOK view mode, and
 * hides it in every other mode; it returns the configured button, or null when the button is
 * hidden or absent.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.view.View
import android.widget.ImageButton
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment

internal fun configureBookActionsButton(view: View, viewMode: BookDetailsFragment.ViewMode, onClickListener: View.OnClickListener): View? {
    // The safe cast turns a missing or non-ImageButton view into null, so both branches then
    // return null.
    val booksActionsMenuButton = view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton

    return if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        booksActionsMenuButton?.visibility = View.VISIBLE
        booksActionsMenuButton?.apply {
            setImageResource(R.drawable.booklibraryui_action_bar_more)
            setOnClickListener(onClickListener)
        }
    } else {
        booksActionsMenuButton?.visibility = View.GONE
        null
    }
}
