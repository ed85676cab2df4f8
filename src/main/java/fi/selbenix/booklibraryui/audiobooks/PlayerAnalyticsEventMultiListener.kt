/*
 * Forwards player analytics callbacks to each registered listener, acting itself as a single
 * listener. Listeners are kept in an insertion-ordered set, so registering the same instance twice
 * keeps one entry, and callbacks reach listeners in registration order.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

internal class PlayerAnalyticsEventMultiListener : PlayerAnalyticsEventListener {

    private val eventListeners: MutableSet<PlayerAnalyticsEventListener> = mutableSetOf()

    fun addListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        eventListeners += playerAnalyticsEventListener
    }

    fun removeListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        eventListeners -= playerAnalyticsEventListener
    }
    
    /**
     * Only listeners that are a BillingAnalyticsLogger get the attributes; all others are skipped.
     * A null argument is passed on unchanged and replaces any earlier value.
     */
    fun setAnalyticsExtraAttributes( extraAttributes: Map<String, Any>? ) {
        eventListeners.toSet().forEach {
            if (it is BillingAnalyticsLogger) {
                it.extraAttributes = extraAttributes
            }
        }
    }

    override fun onDidStartPlayback(guid: Guid, startTime: Int) {
        postEvent { it.onDidStartPlayback(guid, startTime) }
    }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) {
        postEvent { it.onPlaybackDidProgress(guid, time) }
    }

    override fun onDidEndPlayback(guid: Guid, endTime: Int) {
        postEvent { it.onDidEndPlayback(guid, endTime) }
    }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) {
        postEvent { it.onDidStartTrackPlayback(trackGuid, startTime) }
    }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) {
        postEvent { it.onTrackPlaybackDidProgress(trackGuid, time) }
    }

    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) {
        postEvent { it.onDidEndTrackPlayback(trackGuid, endTime) }
    }

    /**
     * Iterating a copy lets a listener call addListener or removeListener from inside its callback
     * without a ConcurrentModificationException; the change applies from the next event on.
     */
    private fun postEvent(event: (PlayerAnalyticsEventListener) -> Unit) {
        eventListeners.toSet().forEach(event)
    }
}
