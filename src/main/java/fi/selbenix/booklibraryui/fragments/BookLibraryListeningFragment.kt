/*
 * A base fragment that subscribes to library updates from onCreate until onDestroy and forwards
 * each update to onBookLibraryUpdated.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.library.BookLibrary

/**
 * A base class for [Fragment]s that listen to [BookLibrary] changes.
 */
abstract class BookLibraryListeningFragment : Fragment() {

    internal abstract fun onBookLibraryUpdated(bookLibrary: BookLibrary)

    /**
     * Held in a field so the instance added in onCreate is the same one passed to removal in
     * onDestroy.
     */
    private val libraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            this@BookLibraryListeningFragment.onBookLibraryUpdated(bookLibrary)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BookLibraryHolder.addLibraryListener(libraryListener)
    }

    override fun onDestroy() {
        // Removed before calling super, which mirrors onCreate, where the listener is added after
        // super.
        BookLibraryHolder.removeLibraryListener(libraryListener)
        super.onDestroy()
    }
}
