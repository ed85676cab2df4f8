package fi.selbenix.booklibraryui.books

import fi.selbenix.common.Guid

/**
 * The e-books on this device and the reader that opens them.
 */
interface Library {
    val books: Collection<Book>
    var analyticsExtraAttributes: Map<String, Any>?

    fun startLoadingBooksFromDisk()
    /** The listener runs once the books on disk have been loaded (at once if they already are). */
    fun addListener(listener: () -> Unit)
    fun addReadingUiEventListener(listener: ReaderUiEventListener)
    fun removeReadingUiEventListener(listener: ReaderUiEventListener)
    fun readingPositionForBook(guid: Guid, callback: (PositionMarker?) -> Unit)
    fun readingPositionsForBook(guids: List<Guid>, callback: (Map<Guid, PositionMarker>) -> Unit)
    fun closeBookIfOpen()
    fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider)
    fun getBook(guid: Guid): Book?
    fun createBook(guid: Guid): Book?
    fun deleteBook(book: Book)
}
