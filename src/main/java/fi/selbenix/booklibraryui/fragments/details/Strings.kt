/*
 * Chooses the header texts for the details screen. In BOOK mode they come from the library entry
 * and its metadata. Otherwise they come from the audio track matching trackGuid, with the book
 * title as the subtitle.
 */
package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid

internal fun detailViewStrings(
    viewMode: BookDetailsFragment.ViewMode,
    libraryEntry: BookLibraryEntry,
    metadata: BookMetadata?,
    trackGuid: Guid?,
): DetailStrings {
    return if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        DetailStrings(
            mainTitle = libraryEntry.remoteBook.title,
            subtitle = libraryEntry.remoteBook.authorOrArtist,
            description = metadata?.description,
            bookReview = metadata?.extraMetadata?.takeIf { it.hasReview }?.bookreviewDescription,
            articleId = metadata?.extraMetadata?.takeIf { it.hasArticleId }?.articleId
        )
    } else {
        // let runs even when no track matches, which yields a null title and description instead
        // of skipping the DetailStrings.
        metadata?.audioItems?.firstOrNull { trackGuid == it.guid }.let { track ->
            DetailStrings(
                mainTitle = track?.title,
                subtitle = libraryEntry.remoteBook.title,
                description = track?.artist,
                bookReview = null,
                articleId = null
            )
        }
    }
}
