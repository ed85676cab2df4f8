/*
 * Removes the fragment's position listener for one guid from the positions controller, undoing
 * what the register callback added.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

internal class BookDetailsUnregisterPositionCallback(
    private val guid: Guid,
    private val fragment: BookDetailsFragment,
) : (BookPositions) -> Unit {
    override fun invoke(bookPositions: BookPositions) {
        bookPositions.unregister(guid, fragment.bookPositionListener)
    }
}
