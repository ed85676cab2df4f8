/*
 * Pairs the feed's book lists with its composition descriptions in one value.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.BookList
import fi.selbenix.booklibraryui.feed.CompositionDescription

data class CompositionModel(
    val bookLists: List<BookList>,
    val compositions: List<CompositionDescription>,
)
