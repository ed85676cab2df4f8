package fi.selbenix.booklibraryui

import fi.selbenix.common.Guid

/**
 * Lets the host app lay a title and a description over a book cover.
 */
interface BookCoverOverlayProvider {
    enum class Type {
        LIBRARY_LIST_ITEM,
        SEARCH_LIST_ITEM,
        PODCAST_LIST_ITEM,
        CATEGORY_LIST_ITEM,
        BOOK_DETAILS,
        FEATURED_BOOK,
        FEATURED_BOOK_LIST_ITEM,
        FEATURED_PODCAST,
    }

    class Overlay(
        val title: CharSequence?,
        val description: CharSequence?,
    )

    fun overlayForBookCover(guid: Guid, type: Type): Overlay?
}
