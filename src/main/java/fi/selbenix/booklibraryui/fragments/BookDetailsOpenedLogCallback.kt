/*
 * Logs that the book details view was opened, with the given metadata attached, when an event
 * logger is present; an absent logger makes this a no-op.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Optional

internal class BookDetailsOpenedLogCallback(
    private val metadata: BookMetadata,
) : (Optional<BookEventLogger>) -> Unit {
    override fun invoke(bookEventLoggerOptional: Optional<BookEventLogger>) {
        bookEventLoggerOptional.value?.logEvent("Did open book details view", metadata)
    }
}
