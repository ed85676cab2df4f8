/*
 * Waits for four startup sources and then calls one completion callback: epub disk loading,
 * audiobook disk loading, the editions feed update after editions init, and the library content
 * feed. startLoading stores the callback, starts both disk loads and registers a listener for each
 * source. Each finishing event sets its own flag and then rechecks all four. Editions count as
 * done at once when there is no context or init token, and the content feed counts as done at once
 * when a feed already exists.
 */
package fi.selbenix.booklibraryui.library

import androidx.annotation.VisibleForTesting
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.disposables.CompositeDisposable

internal class BookLibraryLoader(
    private val epubLibrary: Library,
    private val audiobookLibrary: AudiobookLibrary,
    private val editionsBooksContext: EditionsBooksContext?,
    private val libraryContentFeedHolder: LibraryContentFeedHolder
) {
    private val disposeBag = CompositeDisposable()
    private lateinit var completion: () -> Unit
    private var editionsLoadingCompleted = false
    private var epubLoadingCompleted = false
    private var audiobookLoadingCompleted = false
    private var libraryContentFeedUpdateCompleted = false

    fun startLoading(completion: () -> Unit) {
        // This is assigned before any listener is registered, so finishing events always find the
        // lateinit callback set.
        this.completion = completion

        epubLibrary.startLoadingBooksFromDisk()
        epubLibrary.addListener { onEpubLoadingFinished() }

        audiobookLibrary.startLoadingAudiobooksFromDisk()
        audiobookLibrary.audiobookLoadingCompleted.subscribeBy { onAudiobookLoadingFinished() }

        val editionsInitToken = editionsBooksContext?.initToken
        val editionsInitCompleted = editionsInitToken?.initCompleted

        val disposable =
            if (editionsBooksContext != null && editionsInitCompleted != null) {
                editionsInitCompleted.subscribeBy {
                    // WAITING and FAILED emissions are ignored, so only a COMPLETED init starts
                    // the editions feed update that sets the editions flag.
                    if (it === EditionsInitToken.InitCompletion.COMPLETED) {
                        editionsBooksContext.editions.updateFeed {
                            onEditionsLoadingFinished()
                        }
                    }
                }
            } else {
                // With no editions context or no init token, editions count as finished now, so
                // only the other three sources gate completion.
                editionsLoadingCompleted = true
                null
            }
        disposable?.let { disposeBag.add(it) }

        // A feed that already exists counts as done up front, because the listener sets the flag
        // only when a later update finds a feed.
        if (libraryContentFeedHolder.hasLibraryContentFeed) {
            libraryContentFeedUpdateCompleted = true
        }

        libraryContentFeedHolder.addListener {
            onLibraryContentFeedUpdated()
        }
    }

    private fun onEpubLoadingFinished() {
        epubLoadingCompleted = true
        checkCompletionState()
    }

    private fun onAudiobookLoadingFinished() {
        audiobookLoadingCompleted = true
        checkCompletionState()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun onEditionsLoadingFinished() {
        editionsLoadingCompleted = true
        checkCompletionState()
    }

    private fun onLibraryContentFeedUpdated() {
        // An update that leaves no feed keeps the flag unset but still rechecks. For example, if
        // epub and audiobook are done, nothing fires until an update finds a feed.
        if (libraryContentFeedHolder.hasLibraryContentFeed) {
            libraryContentFeedUpdateCompleted = true
        }
        checkCompletionState()
    }

    private fun checkCompletionState() {
        // This runs on every finishing event, so completion is called again for each event that
        // arrives after all four flags are set.
        if (epubLoadingCompleted && audiobookLoadingCompleted && editionsLoadingCompleted &&
            libraryContentFeedUpdateCompleted) {
            completion()
        }
    }
}
