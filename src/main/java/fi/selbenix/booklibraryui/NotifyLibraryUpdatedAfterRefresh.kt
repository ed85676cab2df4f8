/*
 * Ignores the download result and notifies library-updated listeners with the library given at
 * construction. RefreshUserState uses it once a ratings refresh succeeds.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.networking.EtagDownload

internal class NotifyLibraryUpdatedAfterRefresh(private val library: BookLibrary) : (EtagDownload.Result) -> Unit {
    override fun invoke(it: EtagDownload.Result) {
        BookLibraryHolder.notifyListenersOnLibraryUpdated(library)
    }
}
