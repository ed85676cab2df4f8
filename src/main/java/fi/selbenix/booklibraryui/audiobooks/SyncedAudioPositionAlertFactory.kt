/*
 * Shows a dialog that asks whether to stay at the saved playback position or jump to the synced
 * one, and returns the answer as a Single. Both millisecond positions are shown as whole seconds
 * through one formatter built for the pair, so the two times share a style. Jump fulfills with the
 * synced position and stay fulfills with the saved one. Cancelling the dialog rejects with
 * CloseAlertException.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log
import fi.selbenix.common.rx.Singles
import io.reactivex.Single
import kotlin.math.abs
import kotlin.time.Duration.Companion.minutes

object SyncedAudioPositionAlertFactory {
    fun alertForPositionChoice(prompt: PositionChoicePrompt, activity: Activity): Single<Position> {
        val formatPosition = formatterForPositions(
            prompt.savedElapsed,
            prompt.syncedElapsed,
            activity,
        )

        // Integer division drops the milliseconds, so 1999 ms is shown as 1 second.
        val savedTime = formatPosition((prompt.savedElapsed / 1000).toInt())
        val syncedTime = formatPosition((prompt.syncedElapsed / 1000).toInt())

        return Singles.fromClosure { fulfill, reject ->
            try {
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.audiobooks_position_choice_audio_title))
                    .setMessage(
                        activity.getString(
                            R.string.audiobooks_position_choice_audio_message,
                            savedTime,
                            syncedTime,
                        )
                    )
                    .setPositiveButton(
                        activity.getString(R.string.audiobooks_position_choice_buttons_jump),
                    ) { _, _ -> fulfill(prompt.synced) }
                    .setNegativeButton(
                        activity.getString(R.string.audiobooks_position_choice_buttons_stay),
                    ) { _, _ -> fulfill(prompt.saved) }
                    .setOnCancelListener { reject(CloseAlertException) }
                    .create()
                    .show()
            } catch (ex: Exception) {
                // A failure while building or showing the dialog rejects the Single instead of
                // throwing out of the closure.
                Log.warn("Error showing alert: $ex")
                reject(ex)
            }
        }
    }

    /**
     * Reads the separator and suffix strings from resources and passes them to the string-based
     * overload.
     */
    internal fun formatterForPositions(
        msec1: Long,
        msec2: Long,
        activity: Activity,
    ) = formatterForPositions(
        msec1,
        msec2,
        activity.getString(R.string.audiobooks_position_choice_time_format_hours_separator),
        activity.getString(R.string.audiobooks_position_choice_time_format_minutes_separator),
        activity.getString(R.string.audiobooks_position_choice_time_format_minutes_suffix),
        activity.getString(R.string.audiobooks_position_choice_time_format_seconds_suffix),
    )

    internal fun formatterForPositions(
        msec1: Long,
        msec2: Long,
        hoursSeparator: String,
        minutesSeparator: String,
        minutesSuffix: String,
        secondsSuffix: String,
    ): (seconds: Int) -> String {
        // Seconds are only shown when the two positions are close to each other
        val minutesAndSecondsOnly = abs(msec1 - msec2) <= 5.minutes.inWholeMilliseconds
        // The closeness check runs once, so both times get the same layout. For example, 120000
        // and 400000 ms differ by 280000 ms, which is within 300000, so the minutes separator is
        // used and the flag is true. Positions 0 and 600000 differ by more, so the minutes suffix
        // is used.
        return { seconds ->
            DurationFormatter.formatSeconds(
                seconds,
                hoursSeparator,
                if (minutesAndSecondsOnly) {
                    minutesSeparator
                } else {
                    minutesSuffix
                },
                false,
                secondsSuffix,
                minutesAndSecondsOnly,
                false,
            )
        }
    }

    /**
     * Rejection value for a cancelled dialog, which lets callers tell a dismissal from a display
     * failure.
     */
    object CloseAlertException : Exception()
}
