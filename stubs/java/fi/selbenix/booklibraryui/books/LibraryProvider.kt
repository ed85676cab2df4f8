// Stand-in for the e-book reader SDK's entry point: creates the one library of the process.
package fi.selbenix.booklibraryui.books

import android.content.Context
import fi.selbenix.ads.AdManager

object LibraryProvider {
    internal var library: ReaderLibrary? = null
        private set

    fun initializeLibrary(context: Context, adManager: AdManager): Library =
        library ?: ReaderLibrary(context.applicationContext).also { library = it }
}
