// Stand-in for the e-book reader SDK's entry point: creates the one library of the process.
package fi.selbenix.booklibraryui.books

import android.content.Context

object LibraryProvider {
    internal var library: ReaderLibrary? = null
        private set

    /**
     * The stand-in places no ads, so the ad manager is only accepted.
     */
    fun initializeLibrary(context: Context, adManager: Any): Library =
        library ?: ReaderLibrary(context.applicationContext).also { library = it }
}
