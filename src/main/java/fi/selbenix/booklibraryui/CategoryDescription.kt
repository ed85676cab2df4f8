package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibraryEntry

/**
 * A category of the all-books list: a plain list of books or a composition.
 */
sealed class CategoryDescription(
    val title: String,
    val iconIdentifier: String?,
)

class BookListCategory(
    title: String,
    val bookList: List<BookLibraryEntry>,
    val isSearchView: Boolean = false,
) : CategoryDescription(title, null)

class CompositionCategory(
    title: String,
    val compositionName: String,
) : CategoryDescription(title, compositionName)
