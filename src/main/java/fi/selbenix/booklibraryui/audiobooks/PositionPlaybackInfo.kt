package fi.selbenix.booklibraryui.audiobooks

sealed class PositionPlaybackInfo

/**
 * totalDuration is the book's elapsed time at the position, in milliseconds.
 */
data class PositionPlaybackAvailable(val totalDuration: Long) : PositionPlaybackInfo()

object PositionPlaybackNotAvailable : PositionPlaybackInfo()
