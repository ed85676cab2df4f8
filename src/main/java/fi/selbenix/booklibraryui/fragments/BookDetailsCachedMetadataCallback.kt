package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Log
import kotlin.jvm.internal.Ref

/**
 * First callback that will be called when book details are requested.
 *
 * Handles the cached metadata. When it is available, the first load callback is called and
 * [didPostCallback] is set so that the remote result doesn't call it again.
 */
internal class BookDetailsCachedMetadataCallback(
    private val fragment: BookDetailsFragment,
    private val didPostCallback: Ref.BooleanRef,
    private val firstLoadCallback: (BookMetadata) -> Unit,
) : (BookMetadata?) -> Unit {
    override fun invoke(cachedMetadata: BookMetadata?) {
        if (cachedMetadata != null) {
            Log.debug { "Got cached metadata: ${cachedMetadata.guid}" }
            fragment.bookMetadata = cachedMetadata
            // Set before the first load callback runs, so the remote callback, which shares this
            // ref, skips its own call.
            didPostCallback.element = true
            firstLoadCallback(cachedMetadata)
        } else {
            Log.debug { "No cached metadata." }
        }
        // Views refresh even without cached metadata, as long as the fragment has a book.
        fragment.book?.let {
            fragment.updateAllViews(it)
        }
    }
}
