/*
 * All three completion signals go through markCompleted, which writes to the store only when the
 * book is not yet marked. The edition stream is subscribed as soon as the object is built. The
 * player and reader callbacks arrive only once the object is registered as their listener.
 */
package fi.selbenix.booklibraryui.readbookslist

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Marks a book read when its audiobook plays to the end, its e-book's last page is shown or its
 * edition is completed.
 */
class BookCompletionListener(
    private val store: ReadBooksListStore,
    didCompleteEdition: Observable<Guid>,
) : PlayerEventListener, ReaderUiEventListener {
    private val editionDisposable: Disposable = didCompleteEdition.subscribe { markCompleted(it) }

    /**
     * Checking first means repeated signals, such as several page changes at the end, don't write
     * again.
     */
    private fun markCompleted(guid: Guid) {
        if (!store.isCompleted(guid)) {
            store.setCompleted(guid, true)
        }
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // Only the BOOK_DID_COMPLETE context counts; pauses and other state changes are ignored.
        if (state.context == AudiobookPlayerStateContext.BOOK_DID_COMPLETE) {
            markCompleted(audiobookPlayer.guid)
        }
    }

    override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
        // A pageCount of 0 is skipped. Reaching or passing the count counts as finished, so page
        // 300 of 300 marks the book.
        if (pageCount > 0 && pageNumber >= pageCount) {
            markCompleted(book.guid)
        }
    }

}
