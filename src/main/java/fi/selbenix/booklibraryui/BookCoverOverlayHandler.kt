/*
 * Shows or hides the cover overlay in a book list item view, based on what the registered cover
 * overlay provider returns for the entry's guid and overlay type. When a description is returned,
 * the overlay container is made visible and its title and description texts are filled in. When
 * null is returned, the container is set to GONE.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.booklibraryui.library.LibraryEntry

object BookCoverOverlayHandler {
    fun updateCoverOverlay(libraryEntry: LibraryEntry, view: View, type: BookCoverOverlayProvider.Type) {
        // With no provider registered, the view's overlay visibility and texts are left as they
        // were.
        Provider.coverOverlayProvider?.let { coverProvider ->
            val overlayDescription = coverProvider.overlayForBookCover(libraryEntry.guid, type)
            if (overlayDescription != null) {
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).run {
                    findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayTitle).text = overlayDescription.title
                    findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayDescription).text = overlayDescription.description
                }
            } else {
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).visibility = View.GONE
            }
        }
    }
}
