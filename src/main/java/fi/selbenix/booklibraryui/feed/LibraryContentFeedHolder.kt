/*
 * Keeps one process-wide library content feed that is parsed from a file on a background executor
 * and then published on a main executor. configure must run first: it stores the file, the sorting
 * and both executors in lateinit fields that every later load relies on. A load replaces the feed
 * only when the file exists; otherwise the previous feed stays. After each load, the first one
 * also completes initialLoadCompleted, and every registered listener receives the current feed,
 * which may be null.
 */
package fi.selbenix.booklibraryui.feed

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

object LibraryContentFeedHolder {
    private var _libraryContentFeed: LibraryContentFeed? = null
    val hasLibraryContentFeed: Boolean
        get() = _libraryContentFeed != null
    /**
     * Throws until some load has found an existing file. That can still be the case after
     * initialLoadCompleted fires, so callers should check hasLibraryContentFeed first.
     */
    internal val libraryContentFeed: LibraryContentFeed
        get() = _libraryContentFeed ?: throw IllegalStateException("app content feed not set")

    /**
     * Completes once, after the first load finishes, whether or not a feed was found.
     */
    private val initialLoadCompletedSubject: SingleSubject<Unit> = SingleSubject.create()
    val initialLoadCompleted: Single<Unit> = initialLoadCompletedSubject

    private lateinit var contentFeedFile: File
    private lateinit var sorting: LibraryContentFeedSorting
    private lateinit var mainExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    fun configure(
        libraryContentFeedFile: File,
        sorting: LibraryContentFeedSorting,
        mainExecutor: Executor,
        backgroundExecutor: Executor,
    ) {
        this.contentFeedFile = libraryContentFeedFile
        this.sorting = sorting
        this.mainExecutor = mainExecutor
        this.backgroundExecutor = backgroundExecutor
        updateLibraryContentFeedAndNotify(libraryContentFeedFile)
    }

    /**
     * Re-reads the file given to configure. Calling it before configure throws, because the
     * lateinit fields are still unset.
     */
    fun libraryContentFeedUpdated() {
        updateLibraryContentFeedAndNotify(contentFeedFile)
    }

    private fun updateLibraryContentFeedAndNotify(libraryContentFeedFile: File) {
        backgroundExecutor.execute {
            val newContentFeed =
                if (libraryContentFeedFile.exists()) {
                    LibraryContentFeed.parse(libraryContentFeedFile, sorting)
                } else {
                    null
                }
            mainExecutor.execute {
                // A missing file leaves the earlier feed in place rather than clearing it.
                if (newContentFeed != null) {
                    _libraryContentFeed = newContentFeed
                }
                if (!initialLoadCompletedSubject.hasValue()) {
                    initialLoadCompletedSubject.onSuccess(Unit)
                }
                updateListeners()
            }
        }
    }

    private fun updateListeners() {
        // Iterating a copy lets a listener add or remove listeners during its callback without
        // breaking the loop.
        for (listener in listeners.toSet()) listener(_libraryContentFeed)
    }

    private val listeners: MutableSet<(feed: LibraryContentFeed?) -> Unit> = mutableSetOf<(feed: LibraryContentFeed?) -> Unit>()

    fun addListener(listener: (feed: LibraryContentFeed?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (feed: LibraryContentFeed?) -> Unit) {
        listeners.remove(listener)
    }
}
