/*
 * Events about one track's offline copy, each naming the track by its guid; only failures and
 * progress carry extra data.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

sealed class OfflineTrackEvent {
    abstract val trackGuid: Guid

    data class Queued(override val trackGuid: Guid) : OfflineTrackEvent()

    data class DownloadFailed(override val trackGuid: Guid, val exception: Throwable) : OfflineTrackEvent()

    data class Deleted(override val trackGuid: Guid) : OfflineTrackEvent()

    data class Downloaded(override val trackGuid: Guid) : OfflineTrackEvent()

    /**
     * bytesDownloaded is the amount fetched so far for that track.
     */
    data class Progress(override val trackGuid: Guid, val bytesDownloaded: Long) : OfflineTrackEvent()
}
