/*
 * Packs playback events into app-local broadcast intents. Each send fills the same action with the
 * event's enum name, the audiobook guid given at construction, an optional track guid and a
 * position. PlayerAnalyticsEventReceiver filters on this action and reads these keys back, so the
 * constants here are the contract between the two sides.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The action the receiver registers for; an intent with any other action never reaches it.
 */
internal const val ACTION_PLAYER_ANALYTICS_EVENT = "fi.selbenix.booklibraryui.audiobooks.PLAYER_ANALYTICS_EVENT"
internal const val KEY_ANALYTICS_EVENT = "analyticsevent"
internal const val KEY_ANALYTICS_GUID = "analyticsguid"
internal const val KEY_ANALYTICS_TRACK_GUID = "analyticstrackguid"
internal const val KEY_ANALYTICS_TIME = "analyticstime"

/**
 * Sent by name and matched by name on the receiving side, so renaming a constant drops that event
 * there.
 */
internal enum class PlayerAnalyticsEvent {
    PLAYBACK_STARTED,
    PLAYBACK_PROGRESS,
    PLAYBACK_ENDED,
    TRACK_PLAYBACK_STARTED,
    TRACK_PLAYBACK_PROGRESS,
    TRACK_PLAYBACK_ENDED
}

/**
 * Sends the service's playback events of one audiobook as app-local broadcasts, which
 * PlayerAnalyticsEventReceiver hands to the library's listeners.
 */
internal class PlayerAnalyticsEventBroadcaster(context: Context, private val audiobookGuid: String) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * Book-level events pass null as the track guid; the receiver reads the book guid for these
     * three.
     */
    fun sendPlaybackStarted(position: Int) = send(PlayerAnalyticsEvent.PLAYBACK_STARTED, null, position)

    fun sendPlaybackProgress(position: Int) = send(PlayerAnalyticsEvent.PLAYBACK_PROGRESS, null, position)

    fun sendPlaybackEnded(position: Int) = send(PlayerAnalyticsEvent.PLAYBACK_ENDED, null, position)

    /**
     * The track guid may be null, in which case the receiver logs a warning and drops the event.
     */
    fun sendTrackPlaybackStarted(trackGuid: String?, position: Int) =
        send(PlayerAnalyticsEvent.TRACK_PLAYBACK_STARTED, trackGuid, position)

    fun sendTrackPlaybackProgress(trackGuid: String?, position: Int) =
        send(PlayerAnalyticsEvent.TRACK_PLAYBACK_PROGRESS, trackGuid, position)

    fun sendTrackPlaybackEnded(trackGuid: String?, position: Int) =
        send(PlayerAnalyticsEvent.TRACK_PLAYBACK_ENDED, trackGuid, position)

    /**
     * LocalBroadcastManager delivers only within this process, and sendBroadcast returns before
     * receivers run.
     */
    private fun send(event: PlayerAnalyticsEvent, trackGuid: String?, position: Int) {
        val intent = Intent(ACTION_PLAYER_ANALYTICS_EVENT)
            .putExtra(KEY_ANALYTICS_EVENT, event.name)
            .putExtra(KEY_ANALYTICS_GUID, audiobookGuid)
            .putExtra(KEY_ANALYTICS_TRACK_GUID, trackGuid)
            .putExtra(KEY_ANALYTICS_TIME, position)
        broadcastManager.sendBroadcast(intent)
    }
}
