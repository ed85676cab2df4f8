package fi.selbenix.booklibraryui.feed

import java.util.Comparator

/**
 * Newest first by the latest publication date of the formats a book has; books without a date come
 * last, in alphabetical order.
 */
object RemoteBookPublicationDateComparator : Comparator<RemoteBook> {
    override fun compare(lhs: RemoteBook, rhs: RemoteBook): Int {
        val lhsDate = lhs.latestPublicationDate
        val rhsDate = rhs.latestPublicationDate
        return when {
            lhsDate == null && rhsDate == null -> RemoteBookAlphabeticalComparator.compare(lhs, rhs)
            lhsDate == null -> 1
            rhsDate == null -> -1
            else -> rhsDate.compareTo(lhsDate)
        }
    }
}
