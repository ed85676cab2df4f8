/*
 * Requests a position refresh for a guid; it works like the entry-based update callback but takes
 * the guid directly.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

internal class BookDetailsRequestUpdateCallback(
    private val guid: Guid,
) : (BookPositions) -> Unit {
    override fun invoke(bookPositions: BookPositions) {
        bookPositions.requestUpdate(guid)
    }
}
