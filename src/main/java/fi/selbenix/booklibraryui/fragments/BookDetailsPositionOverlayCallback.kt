/*
 * Refreshes the fragment's progress overlay once the read-books store is available. It combines
 * the epub and audiobook positions captured at construction with the completed state read from the
 * store.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.View
import android.widget.TextView
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional

/**
 * Updates the progress overlay in [BookDetailsFragment] with the current positions and the
 * book's completed state.
 */
internal class BookDetailsPositionOverlayCallback(
    private val guid: Guid,
    private val fragment: BookDetailsFragment,
    private val rootView: View,
    private val epubPosition: PositionMarker?,
    private val audiobookPosition: Position?
) : (Optional<ReadBooksListStore>) -> Unit {
    override fun invoke(readBooksListStore: Optional<ReadBooksListStore>) {
        // An absent store, or a null answer from it, counts as not completed, so the overlay
        // always gets a definite Boolean, unlike the menu callbacks, which pass null through.
        val completed = readBooksListStore.value?.isCompleted(guid) ?: false

        val overlay: BookProgressOverlay? = fragment.progressOverlay
        // Skipped when the fragment has no overlay; the music flag is false both for non-music
        // books and when the fragment has no book.
        overlay?.update(
            rootView.findViewById<View>(R.id.booklibraryui_progress_overlay),
            rootView.findViewById<TextView>(R.id.booklibraryui_progress_overlay_text),
            epubPosition,
            audiobookPosition,
            completed,
            fragment.book?.isMusic == true
        )
    }
}
