/*
 * Chooses which read and listen buttons are visible on a list item, based on the entry type. For
 * book entries, the read pair depends on whether an epub or edition exists and is on disk, and the
 * listen pair depends on audio availability and disk state. Playlists show only the listen
 * download button, and any other entry type leaves the buttons as they were.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.ImageView

import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

/**
 * Entries that are neither BookLibraryEntry nor PlaylistResponse fall through with no visibility
 * change.
 */
fun setBookListItemButtonStates(libraryEntry: LibraryEntry, view: View) {
    if (libraryEntry is BookLibraryEntry) {
        setBookLibraryEntryItemButtonStates(libraryEntry, view)
    } else if (libraryEntry is PlaylistResponse) {
        setPlaylistItemButtonStates(view)
    }
}

/**
 * Within each pair at most one button is visible: the disk button, the download button, or neither
 * when the content does not exist remotely.
 */
private fun setBookLibraryEntryItemButtonStates(libraryEntry: BookLibraryEntry, view: View) {
    if (!libraryEntry.remoteBook.hasEpub && !libraryEntry.remoteBook.hasEdition) {
        // Nothing to read for this book; remove buttons
        view.findViewById<ImageView>(R.id.bookListReadDiskButton).visibility = View.GONE
        view.findViewById<ImageView>(R.id.bookListReadButton).visibility = View.GONE
    } else if (!BookLibraryEntry.isOnDisk(libraryEntry.epubState) && !BookLibraryEntry.isOnDisk(libraryEntry.editionState)) {
        // Nothing readable on disk; show the download button
        view.findViewById<ImageView>(R.id.bookListReadDiskButton).visibility = View.GONE
        view.findViewById<ImageView>(R.id.bookListReadButton).visibility = View.VISIBLE
    } else {
        // Readable content exists on disk; show the disk button
        view.findViewById<ImageView>(R.id.bookListReadDiskButton).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.bookListReadButton).visibility = View.GONE
    }
    // The listen pair is decided independently of the read pair, so a book can show one button
    // from each.
    if (!libraryEntry.remoteBook.hasAudio) {
        // No audio for this book; remove button
        view.findViewById<ImageView>(R.id.bookListListenDiskButton).visibility = View.GONE
        view.findViewById<ImageView>(R.id.bookListListenButton).visibility = View.GONE
    } else if (BookLibraryEntry.isOnDisk(libraryEntry.audiobookState)) {
        // Audio exists on disk; show the disk button
        view.findViewById<ImageView>(R.id.bookListListenDiskButton).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.bookListListenButton).visibility = View.GONE
    } else {
        // Audio doesn't exist on disk; show the download button
        view.findViewById<ImageView>(R.id.bookListListenDiskButton).visibility = View.GONE
        view.findViewById<ImageView>(R.id.bookListListenButton).visibility = View.VISIBLE
    }
}

/**
 * Playlists never offer reading, so both read buttons are removed and only the listen download
 * button stays.
 */
private fun setPlaylistItemButtonStates(view: View) {
    view.findViewById<ImageView>(R.id.bookListReadDiskButton).visibility = View.GONE
    view.findViewById<ImageView>(R.id.bookListReadButton).visibility = View.GONE
    view.findViewById<ImageView>(R.id.bookListListenDiskButton).visibility = View.GONE
    view.findViewById<ImageView>(R.id.bookListListenButton).visibility = View.VISIBLE
}
