package fi.selbenix.booklibraryui.audiobooks

/**
 * The progress of downloading a set of tracks, as progress() in DownloadProgress.kt emits it.
 */
sealed class DownloadProgress {
    object Waiting : DownloadProgress()

    data class TrackDownloaded(val track: Track) : DownloadProgress()

    object AllTracksDownloaded : DownloadProgress()

    data class DownloadFailed(val error: Throwable) : DownloadProgress()

    data class Progress(val bytesDownloaded: Long, val bytesExpected: Long) : DownloadProgress()
}
