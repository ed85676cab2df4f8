/*
 * Registers the fragment's position listener for one guid with the positions controller; the
 * unregister callback removes that same listener for the same guid.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

internal class BookDetailsRegisterPositionCallback(
    private val guid: Guid,
    private val fragment: BookDetailsFragment,
) : (BookPositions) -> Unit {
    override fun invoke(bookPositions: BookPositions) {
        bookPositions.register(guid, fragment.bookPositionListener)
    }
}
