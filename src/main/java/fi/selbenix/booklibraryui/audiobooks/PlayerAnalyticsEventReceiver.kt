/*
 * Turns the app-local broadcasts from PlayerAnalyticsEventBroadcaster back into listener calls.
 * Registration happens in the constructor, so events arrive as soon as the object exists.
 * onReceive decodes the event name, the time and then either the book guid or the track guid
 * depending on the event, and posts the matching listener call to the executor.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.concurrent.Executor

/**
 * Registers itself for the broadcasts of PlayerAnalyticsEventBroadcaster and hands each event to
 * the listener on the given executor. Events with a guid that does not parse are dropped.
 */
internal class PlayerAnalyticsEventReceiver(
    context: Context,
    private val mainThreadExecutor: Executor,
    private val listener: PlayerAnalyticsEventListener,
) : BroadcastReceiver() {

    init {
        // Registered at construction; events flow from then on.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(this, IntentFilter(ACTION_PLAYER_ANALYTICS_EVENT))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // A missing or unknown event name drops the intent without a warning.
        val event = intent.getStringExtra(KEY_ANALYTICS_EVENT)
            ?.let { name -> PlayerAnalyticsEvent.values().firstOrNull { it.name == name } } ?: return
        // A missing time reads as 0.
        val time = intent.getIntExtra(KEY_ANALYTICS_TIME, 0)
        // Book events carry the audiobook guid, track events the track guid.
        val guidString = when (event) {
            PlayerAnalyticsEvent.PLAYBACK_STARTED,
            PlayerAnalyticsEvent.PLAYBACK_PROGRESS,
            PlayerAnalyticsEvent.PLAYBACK_ENDED -> intent.getStringExtra(KEY_ANALYTICS_GUID)
            else -> intent.getStringExtra(KEY_ANALYTICS_TRACK_GUID)
        }
        // A missing guid, or a null from Guid.newGuid, logs a warning and drops the event.
        val guid = guidString?.let { Guid.newGuid(it) } ?: run {
            Log.warn { "No guid for $event" }
            return
        }
        // Decoding happens on the receiving thread; only the listener call moves to the executor.
        mainThreadExecutor.execute {
            when (event) {
                PlayerAnalyticsEvent.PLAYBACK_STARTED -> listener.onDidStartPlayback(guid, time)
                PlayerAnalyticsEvent.PLAYBACK_PROGRESS -> listener.onPlaybackDidProgress(guid, time)
                PlayerAnalyticsEvent.PLAYBACK_ENDED -> listener.onDidEndPlayback(guid, time)
                PlayerAnalyticsEvent.TRACK_PLAYBACK_STARTED -> listener.onDidStartTrackPlayback(guid, time)
                PlayerAnalyticsEvent.TRACK_PLAYBACK_PROGRESS -> listener.onTrackPlaybackDidProgress(guid, time)
                PlayerAnalyticsEvent.TRACK_PLAYBACK_ENDED -> listener.onDidEndTrackPlayback(guid, time)
            }
        }
    }
}
