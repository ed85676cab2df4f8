/*
 * Supplies URLs for the book library from two sources. The licence URL comes from the book-library
 * appconfig in the shared Provider wrapper. The book, album and playlist prefix URLs come from the
 * general appconfig holder.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.ExternalUrlProvider
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import java.net.URL

/**
 * Implements the provider interface to be consumed by bookslibrary
 */
class BookLibraryUrlProvider(private val appconfigHolder: AppconfigHolder) : ExternalUrlProvider {
    /**
     * Read on each call, so getLicenseUrl gives null while the wrapper holds no value or an empty
     * Optional.
     */
    private val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> =
        Provider.bookLibraryAppconfig

    // from ExternalUrlProvider
    override fun getLicenseUrl() =
        bookLibraryAppconfig.value?.value?.licenseUrl

    internal fun getBookPrefixUrl(): URL? =
        appconfigHolder.appconfig?.bookPrefixUrl

    internal fun getAlbumPrefixUrl(): URL? =
        appconfigHolder.appconfig?.albumPrefixUrl

    internal fun getPlaylistPrefixUrl(): URL? =
        appconfigHolder.appconfig?.playlistPrefixUrl
}
