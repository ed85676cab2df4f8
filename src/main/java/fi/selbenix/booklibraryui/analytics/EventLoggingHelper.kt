package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.analytics.Event

object EventLoggingHelper {
    /**
     * Logs the opening of a book category, as the book list does.
     */
    fun didOpenCategory(category: String) {
        Provider.eventLogger.get {
            it.value?.onEvent(
                Event.create("Did open book category").apply {
                    setAttribute("BookCategory", category)
                },
            )
        }
    }
}
