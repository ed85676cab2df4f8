package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

/**
 * Calls onEvent for every playback event of the book with the given guid; track events are left
 * out.
 */
internal class PlayerProgressAnalyticsEventReceiver(
    private val guid: Guid,
    private val onEvent: () -> Unit,
) : PlayerAnalyticsEventListener {
    override fun onDidStartPlayback(guid: Guid, startTime: Int) = onBookEvent(guid)
    override fun onPlaybackDidProgress(guid: Guid, time: Int) = onBookEvent(guid)
    override fun onDidEndPlayback(guid: Guid, endTime: Int) = onBookEvent(guid)
    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) = Unit
    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) = Unit
    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) = Unit

    private fun onBookEvent(guid: Guid) {
        if (guid == this.guid) {
            onEvent()
        }
    }
}
