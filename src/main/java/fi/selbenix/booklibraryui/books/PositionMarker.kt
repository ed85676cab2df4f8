package fi.selbenix.booklibraryui.books

/**
 * A reading position: the page and the share of the book read (0..1).
 */
data class PositionMarker(
    val pageIndex: Int,
    val progress: Double,
) : Comparable<PositionMarker> {
    override fun compareTo(other: PositionMarker): Int =
        compareValuesBy(this, other, { it.pageIndex }, { it.progress })
}
