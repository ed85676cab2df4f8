/*
 * Listens to the reader and the player through the library's listener lists. On each page change
 * or playback state change, it asks the library for the book's stored positions and emits the
 * matching one. The events carry what the library returns, not the page number or player state
 * given to the listener. Listeners are added on construction and must be removed with onDestroy,
 * which also completes both streams.
 */
package fi.selbenix.booklibraryui.position

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import fi.selbenix.booklibraryui.audiobooks.Position as AudiobookPosition

/**
 * Turns page changes in the reader and playback state changes of the player into a stream of
 * positions read back from the library.
 */
class PositionEventBridge(private val bookLibrary: BookLibrary) {
    data class EpubPositionEvent(val guid: Guid, val position: PositionMarker)
    data class AudioPositionEvent(val guid: Guid, val position: AudiobookPosition)

    /**
     * PublishSubjects give subscribers only the events emitted after they subscribe; nothing is
     * replayed.
     */
    private val epubSubject = PublishSubject.create<EpubPositionEvent>()
    private val audioSubject = PublishSubject.create<AudioPositionEvent>()

    val epubObservable: Observable<EpubPositionEvent> = epubSubject
    val audioObservable: Observable<AudioPositionEvent> = audioSubject

    private val readerListener = object : ReaderUiEventListener {
        override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
            val guid = book.guid
            // The callback supplies the e-book marker and the audio position. Only the marker is
            // used, and a null marker emits nothing.
            bookLibrary.positions(guid) { marker, _ ->
                marker?.let { epubSubject.onNext(EpubPositionEvent(guid, it)) }
            }
        }

    }

    private val playerListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            val guid = audiobookPlayer.guid
            // Only the audio position is used here, and a null position emits nothing.
            bookLibrary.positions(guid) { _, position ->
                position?.let { audioSubject.onNext(AudioPositionEvent(guid, it)) }
            }
        }
    }

    init {
        bookLibrary.addBooksAnalyticsListener(readerListener)
        bookLibrary.addAudiobookPlayerEventListener(playerListener)
    }

    fun onDestroy() {
        bookLibrary.removeBooksAnalyticsListener(readerListener)
        bookLibrary.removeAudiobookPlayerEventListener(playerListener)
        // After completion, a subject drops further events, including positions callbacks that
        // arrive late.
        epubSubject.onComplete()
        audioSubject.onComplete()
    }
}
