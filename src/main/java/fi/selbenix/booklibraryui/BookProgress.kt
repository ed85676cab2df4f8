package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker

/**
 * How far a book has been read or listened to (0..1): the further of the two positions.
 */
class BookProgress(
    epubPosition: PositionMarker?,
    audiobookPosition: Position?,
    val isCompleted: Boolean,
) {
    val progress: Double = if (isCompleted) 1.0 else maxOf(epubPosition?.progress ?: 0.0, audiobookPosition?.progress ?: 0.0)

    /**
     * Started but not completed.
     */
    val isCurrentlyReading: Boolean
        get() = !isCompleted && progress > 0.0

    companion object {
        fun combinedProgress(epubPosition: PositionMarker?, audiobookPosition: Position?, isCompleted: Boolean): BookProgress =
            BookProgress(epubPosition, audiobookPosition, isCompleted)
    }
}
