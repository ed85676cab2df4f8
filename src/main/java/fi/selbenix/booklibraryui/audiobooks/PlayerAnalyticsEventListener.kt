package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

/**
 * Playback events of a book and of its tracks. Times are positions in milliseconds.
 */
interface PlayerAnalyticsEventListener {
    fun onDidStartPlayback(guid: Guid, startTime: Int)
    fun onPlaybackDidProgress(guid: Guid, time: Int)
    fun onDidEndPlayback(guid: Guid, endTime: Int)
    fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int)
    fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int)
    fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int)
}
