/*
 * Maps nullable book, audiobook and edition models, plus in-flight download flags, onto the
 * BookLibraryEntry state and presentation values a library entry shows. Each state function checks
 * in a fixed order: a missing model first, then active loading or a download-info fetch, then the
 * model's disk state or the set of downloaded editions. The presentation functions treat a null
 * model the same as any value other than PRESENTABLE. The functions only read their arguments and
 * keep no state.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.editions.Editions

object BookLibraryEntryState {

    fun epubState(
        epub: Book?,
        gettingEpubDownloadInfo: Boolean,
    ): BookLibraryEntry.State {
        return when {
            epub == null -> BookLibraryEntry.State.NOT_CREATED
            // Loading wins over disk state, so a book with a non-null loadingState reports
            // DOWNLOADING even if its disk state is DOWNLOADED.
            epub.loadingState != null || gettingEpubDownloadInfo -> BookLibraryEntry.State.DOWNLOADING
            else -> when (epub.diskState) {
                Book.DiskState.UNDOWNLOADED -> BookLibraryEntry.State.UNDOWNLOADED
                Book.DiskState.PARTIALLY_DOWNLOADED -> BookLibraryEntry.State.PARTIALLY_DOWNLOADED
                Book.DiskState.DOWNLOADED -> BookLibraryEntry.State.DOWNLOADED
            }
        }
    }

    fun audiobookState(
        audiobook: Audiobook?,
        gettingAudiobookDownloadInfo: Boolean,
    ): BookLibraryEntry.State {
        return when {
            audiobook == null -> BookLibraryEntry.State.NOT_CREATED
            audiobook.loadingState != null || gettingAudiobookDownloadInfo -> BookLibraryEntry.State.DOWNLOADING
            else -> when (audiobook.diskState) {
                Audiobook.DiskState.UNDOWNLOADED -> BookLibraryEntry.State.UNDOWNLOADED
                Audiobook.DiskState.PARTIALLY_DOWNLOADED -> BookLibraryEntry.State.PARTIALLY_DOWNLOADED
                Audiobook.DiskState.DOWNLOADED -> BookLibraryEntry.State.DOWNLOADED
                // CREATED has no entry-level counterpart, so an audiobook that exists but has
                // nothing on disk shows as UNDOWNLOADED.
                Audiobook.DiskState.CREATED -> BookLibraryEntry.State.UNDOWNLOADED
            }
        }
    }

    fun epubPresentationState(epub: Book?): BookLibraryEntry.PresentationState {
        // The safe call turns a null epub into a null subject, which falls to else, so a missing
        // book and a non-presentable one look the same.
        return when (epub?.presentationState) {
            Book.PresentationState.PRESENTABLE -> BookLibraryEntry.PresentationState.PRESENTABLE
            else -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }

    fun audiobookPresentationState(audiobook: Audiobook?): BookLibraryEntry.PresentationState {
        return when (audiobook?.presentationState) {
            Audiobook.PresentationState.PRESENTABLE -> BookLibraryEntry.PresentationState.PRESENTABLE
            else -> BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }

    fun editionState(
        edition: Edition?,
        editions: Editions?,
        gettingEditionDownloadInfo: Boolean,
        bookDownload: BookDownload?,
    ): BookLibraryEntry.State {
        return when {
            // A missing editions service and a missing edition both give NOT_CREATED before any
            // download check runs.
            editions == null -> BookLibraryEntry.State.NOT_CREATED
            edition == null -> BookLibraryEntry.State.NOT_CREATED
            bookDownload != null || gettingEditionDownloadInfo -> BookLibraryEntry.State.DOWNLOADING
            // The edition's uuid is looked up in the downloaded set, and editions have no partial
            // state, so it is either DOWNLOADED or UNDOWNLOADED.
            editions.downloadedEditionsProvider.downloadedEditions().contains(edition.uuid) -> BookLibraryEntry.State.DOWNLOADED
            else -> BookLibraryEntry.State.UNDOWNLOADED
        }
    }

    fun editionPresentationState(edition: Edition?, editions: Editions?): BookLibraryEntry.PresentationState {
        // Comparing with true makes null editions, a null provider result or a false lookup all
        // NOT_PRESENTABLE. Unlike editionState, an active download is not checked here, so a
        // listed edition counts as presentable.
        return if (editions?.downloadedEditionsProvider?.downloadedEditions()?.contains(edition?.uuid) == true) {
            BookLibraryEntry.PresentationState.PRESENTABLE
        } else {
            BookLibraryEntry.PresentationState.NOT_PRESENTABLE
        }
    }
}
