/*
 * Turns playback events into analytics events sent through AdManager. Books are tracked per guid
 * from start to end: progress is logged in chunks whenever enough time has passed, and the
 * remainder is logged when playback ends. Tracks accumulate played time across pauses and log a
 * single played event, after which their state is removed. Times are in milliseconds and are
 * converted to seconds when logged.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

class BillingAnalyticsLogger(private val adManager: AdManager) : PlayerAnalyticsEventListener {
    /**
     * Merged into every event's parameters; a key here overwrites a parameter with the same name.
     */
    var extraAttributes: Map<String, Any>? = null

    private val trackStates = mutableMapOf<Guid, State>()
    private val bookStates = mutableMapOf<Guid, State>()

    override fun onDidStartPlayback(guid: Guid, startTime: Int) {
        Log.verbose { "time: $startTime, guid: $guid" }
        // A new start replaces any existing state for the same book.
        bookStates[guid] = State(startTime)
    }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) {
        val bookState = bookStates[guid] ?: return
        if (bookState.hasStartTime && time >= bookState.startTime + 29999) {   //Check if enough time has been played to send an event
            // Example: with a start of 1000, progress at 31000 passes 30999, so 30000 ms is logged
            // and the start moves to 31000.
            val duration = time - bookState.startTime
            logProgressEvent(guid, duration)
            bookState.startTime = time    //Set state by resetting the start time
        }
    }

    override fun onDidEndPlayback(guid: Guid, endTime: Int) {
        Log.verbose { "time: $endTime, guid: $guid" }

        val bookState = bookStates[guid] ?: return

        // A book without a start time logs nothing here, but its state is removed either way.
        if (bookState.hasStartTime) {
            logProgressEvent(guid, endTime - bookState.startTime)
            // -1 marks that there is no start time
            bookState.startTime = -1
        }

        bookStates.remove(guid)
    }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) {
        Log.debug { "track: $trackGuid, start time: $startTime" }
        // A start at 0 clears all track states, so only a track started from its beginning gets
        // tracked. A start at a nonzero time only resumes an existing state, and an unknown track
        // is not tracked at all.
        if (startTime == 0) {
            //start time 0 resets the track states
            trackStates.clear()
            trackStates[trackGuid] = State(startTime, 0)
        } else {
            //keep but update state
            val state = trackStates[trackGuid]
            if (state != null) {
                state.startTime = startTime
            } else {
                Log.debug { "No existing state or track already played for track: $trackGuid" }
            }
        }
    }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) {
        val trackState = trackStates[trackGuid] ?: return

        if (trackState.hasStartTime) {
            // Time already played plus the running span. Example: with 20000 already played and a
            // resume at 5000, a tick at 15000 gives 30000, which passes the check.
            val timeDelta = time - trackState.startTime + trackState.timePlayed
            checkTrackTimePlayed(timeDelta, trackGuid)
        }
    }

    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) {
        Log.debug { "track: $trackGuid, time: $endTime" }

        val trackState = trackStates[trackGuid] ?: return

        if (trackState.hasStartTime) {
            val timeDelta = endTime - trackState.startTime
            // Adds the span to the played time and clears the start, so later progress ticks do
            // not count it again until a new start arrives.
            trackState.timePlayed += timeDelta
            trackState.startTime = -1

            checkTrackTimePlayed(trackState.timePlayed, trackGuid)
        }
    }

    private fun checkTrackTimePlayed(timeDelta: Int, trackGuid: Guid) {
        if (timeDelta >= 29999) {
            logTrackPlayedEvent(trackGuid)
            // remove the state to prevent sending this event again for the same track
            trackStates.remove(trackGuid)
        }
    }

    private fun logProgressEvent(bookGuid: Guid, duration: Int) {
        // Spans of 500 ms or less are dropped. Longer spans are rounded to whole seconds, so 1499
        // gives 1 and 1500 gives 2.
        if (duration <= 500) {
            return
        }

        Log.debug { "duration: ${duration / 1000.0f} seconds" }

        val seconds = (duration / 1000.0f).roundToInt()
        val namePath = JSONArray()
        namePath.put("audio")
        namePath.put("progress")

        val parameters = JSONObject()
        parameters.put("guid", bookGuid.toString())
        parameters.put("seconds", seconds)

        sendAnalyticsEvent(parameters, namePath)
    }

    private fun logTrackPlayedEvent(trackGuid: Guid) {
        Log.debug { "" }

        val namePath = JSONArray()
        namePath.put("song")
        namePath.put("played")

        val parameters = JSONObject()
        parameters.put("guid", trackGuid.toString())

        sendAnalyticsEvent(parameters, namePath)
    }

    private fun sendAnalyticsEvent(parameters: JSONObject, namePath: JSONArray) {
        val extraAttributes = extraAttributes ?: emptyMap<String, Any>()

        for (key in extraAttributes.keys) {
            parameters.put(key, extraAttributes[key])
        }

        adManager.addAnalyticsEvent("book", namePath, parameters)
    }

    /**
     * Play state of one book or track. startTime is -1 when no start time is known.
     */
    private class State(var startTime: Int, var timePlayed: Int = 0) {
        val hasStartTime: Boolean
            get() = startTime >= 0
    }
}
