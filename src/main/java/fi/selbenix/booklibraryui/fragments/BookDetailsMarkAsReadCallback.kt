/*
 * Writes the completed flag, fixed at construction, for one guid into the read-books store; when
 * the store is absent, nothing is written.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional

internal class BookDetailsMarkAsReadCallback(
    private val guid: Guid,
    private val isCompleted: Boolean,
) : (Optional<ReadBooksListStore>) -> Unit {
    override fun invoke(optionalReadBooksListStore: Optional<ReadBooksListStore>) {
        optionalReadBooksListStore.value?.setCompleted(guid, isCompleted)
    }
}
