/*
 * Lists the two orders the library content feed can be sorted by.
 */
package fi.selbenix.booklibraryui.feed

enum class LibraryContentFeedSorting {
    ALPHABETICAL,
    PUBLICATION_DATE,
}
