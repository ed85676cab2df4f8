package fi.selbenix.booklibraryui.model

/**
 * Lets the host app own the reading list instead of the sync service.
 */
interface ReadingListHost {
    class EmptyListPlaceholderStrings(
        val description: String,
        val buttonTitle: String?,
    )

    fun readingList(): ReadingList?
    fun onDidUpdateReadingList(list: ReadingList, previousList: ReadingList?)
    fun emptyListPlaceholder(): EmptyListPlaceholderStrings?
    fun onEmptyListPlaceholderButtonClicked()
}
