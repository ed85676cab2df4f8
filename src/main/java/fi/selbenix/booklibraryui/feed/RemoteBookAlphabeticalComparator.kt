/*
 * Orders RemoteBook values by title ignoring case, and breaks title ties by comparing author or
 * artist, also ignoring case.
 */
package fi.selbenix.booklibraryui.feed

import java.util.Comparator

object RemoteBookAlphabeticalComparator : Comparator<RemoteBook> {
    override fun compare(lhs: RemoteBook, rhs: RemoteBook): Int {
        val lhsTitle = lhs.title.lowercase()
        val rhsTitle = rhs.title.lowercase()
        val result = lhsTitle.compareTo(rhsTitle)

        if (lhsTitle != rhsTitle) {
            return result
        }

        // Titles are equal here, so result is 0, and a missing author on either side leaves the
        // two books tied.
        val lhsAuthor = lhs.authorOrArtist?.lowercase() ?: return result
        val rhsAuthor = rhs.authorOrArtist?.lowercase() ?: return result
        return lhsAuthor.compareTo(rhsAuthor)
    }
}
