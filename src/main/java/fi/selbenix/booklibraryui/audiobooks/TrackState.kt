/*
 * Download state of one track: none, queued, downloading with bytes, downloaded or failed.
 */
package fi.selbenix.booklibraryui.audiobooks

sealed class TrackState {
    object None : TrackState()

    object Queued : TrackState()

    data class Downloading(val downloadedBytes: Long) : TrackState()

    object Downloaded : TrackState()

    data class Failed(val error: Throwable) : TrackState()
}
