package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Guid
import kotlin.jvm.internal.Ref

/**
 * Once the book metadata provider is acquired then request the metadata. Will run in two stages:
 * first with the cached result, and then with the downloaded metadata.
 */
internal class BookDetailsMetadataProviderCallback(
    private val guid: Guid,
    private val mediaKind: MediaKind,
    private val fragment: BookDetailsFragment,
    private val didPostCallback: Ref.BooleanRef,
    private val firstLoadCallback: (BookMetadata) -> Unit,
) : (BookMetadataProvider) -> Unit {
    override fun invoke(bookMetadataProvider: BookMetadataProvider) {
        // Both callbacks share didPostCallback, so the downloaded result skips the first load
        // callback once the cached result has run it.
        bookMetadataProvider.metadata(
            guid,
            mediaKind,
            // Cached metadata
            BookDetailsCachedMetadataCallback(fragment, didPostCallback, firstLoadCallback),
            // Downloaded metadata
            BookDetailsRemoteMetadataCallback(fragment, didPostCallback, firstLoadCallback),
        )
    }
}
