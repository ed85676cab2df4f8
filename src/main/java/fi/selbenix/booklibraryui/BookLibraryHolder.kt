/*
 * Keeps one process-wide BookLibrary and passes its update and deletion callbacks on to any number
 * of registered listeners. configure builds the library with a private LibraryListener, so each
 * event the library reports goes through notifyListenersOnLibraryUpdated or
 * notifyListenersOnEntriesDeleted. Those methods call every registered listener. Listeners added
 * before configure still receive events from the library built later, because the set is never
 * cleared.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider

object BookLibraryHolder {
    /**
     * Null until configure runs, and replaced each time it runs again.
     */
    var bookLibrary: BookLibrary? = null
        private set

    /**
     * The property already generates a JVM getter named getBookLibrary, so this function needs
     * another JVM name to avoid a clash.
     */
    @JvmName("bookLibraryOrNull")
    fun getBookLibrary(): BookLibrary? =
            bookLibrary

    /**
     * Because this is a set, adding the same listener twice keeps one entry.
     */
    private val listeners: MutableSet<BookLibrary.LibraryListener> = mutableSetOf()
    private val libraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            notifyListenersOnLibraryUpdated(bookLibrary)
        }

        override fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
            notifyListenersOnEntriesDeleted(deletedEntries)
        }
    }

    /**
     * The sole function of this method is to configure BookLibrary.
     */
    fun configure(
        context: Context,
        adManager: AdManager,
        editionsBooksContext: EditionsBooksContext?,
        tokenProvider: TokenProvider,
        urlProvider: BookLibraryUrlProvider,
        downloadFactory: UrlDownloadFactory,
        downloadQueue: IUrlDownloadQueue
    ): BookLibrary {
        bookLibrary = BookLibrary(
            context,
            adManager,
            editionsBooksContext,
            urlProvider,
            tokenProvider,
            downloadFactory,
            downloadQueue,
            libraryListener
        )
        return bookLibrary!!
    }

    fun addLibraryListener(listener: BookLibrary.LibraryListener) {
        listeners.add(listener)
    }

    fun removeLibraryListener(listener: BookLibrary.LibraryListener) {
        listeners.remove(listener)
    }

    fun notifyListenersOnLibraryUpdated(bookLibrary: BookLibrary) {
        // Iterates over a copy, so a listener can add or remove listeners inside its callback
        // without a concurrent-modification error.
        listeners.toSet().forEach { it.onLibraryUpdated(bookLibrary) }
    }

    fun notifyListenersOnEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
        listeners.toSet().forEach { it.onEntriesDeleted(deletedEntries) }
    }
}
