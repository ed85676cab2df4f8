package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.recommendations.Recommendations

data class RelatedViewModel(val items: List<Item>) {
    data class Item(val displayName: String, val books: List<BookLibraryEntry>)
}

/**
 * The recommendations of one request, as kept on disk.
 */
data class CachedRecommendations(val recommendations: List<Recommendations>)
