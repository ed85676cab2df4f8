/*
 * Wire forms of synced positions, with converters to and from the reader's PositionMarker and the
 * audiobook player's Position. Each converter passes the fields across one to one.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.audiobooks.Position as AudiobookPosition

/**
 * A book's synced position: where it was read and where it was listened to.
 */
data class Position(
    @SerializedName("epub")
    val epub: EpubPosition?,
    @SerializedName("audio")
    val audio: AudioPosition?,
)

/**
 * An e-book position: a page index plus a progress value.
 */
data class EpubPosition(
    @SerializedName("page_index")
    val pageIndex: Int,
    @SerializedName("progress")
    val progress: Double,
) {
    /**
     * Builds a new PositionMarker on each read.
     */
    val positionMarker: PositionMarker
        get() = PositionMarker(pageIndex, progress)

    companion object {
        fun fromPositionMarker(marker: PositionMarker): EpubPosition = EpubPosition(marker.pageIndex, marker.progress)
    }
}

/**
 * An audio position: the index of the file and the offset within it, plus overall progress.
 * positionInFile is a Long while fileIndex is an Int, and both converters keep those types.
 */
data class AudioPosition(
    @SerializedName("file_index")
    val fileIndex: Int,
    @SerializedName("position_in_file")
    val positionInFile: Long,
    @SerializedName("progress")
    val progress: Double,
) {
    /**
     * Builds a new player Position on each read.
     */
    val position: AudiobookPosition
        get() = AudiobookPosition(fileIndex, positionInFile, progress)

    companion object {
        fun fromPosition(position: AudiobookPosition): AudioPosition =
            AudioPosition(position.fileIndex, position.positionInFile, position.progress)
    }
}
