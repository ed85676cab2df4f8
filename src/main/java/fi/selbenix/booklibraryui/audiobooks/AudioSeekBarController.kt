/*
 * Keeps a seek bar and three time labels in step with a media session's playback state.
 * playbackStateChanged stores the latest state and durations and redraws; while playing, update
 * reposts a one-second tick that extrapolates the position from the state's last update time and
 * speed. While the user drags, redraws leave the thumb alone and only the labels follow the
 * finger; on release the chosen millisecond position goes to the seek listener.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.SeekBar
import android.widget.TextView

/**
 * Shows the position in the current track on the seek bar and its labels, moving on by itself
 * while playing, and reports where the user lets go of the bar. Positions are milliseconds, the
 * toc durations seconds.
 */
class AudioSeekBarController(
    private val seekBar: SeekBar,
    private val seekListener: SeekListener,
    private val totalProgressListener: TotalProgressListener,
    private val positionLabel: TextView,
    private val remainingLabel: TextView,
    private val totalRemainingLabel: TextView,
) {
    interface SeekListener {
        fun onSeek(position: Int)
    }

    interface TotalProgressListener {
        fun onUpdate(totalProgress: Int, totalRemainingDuration: Int)
    }

    /**
     * Null until the first playbackStateChanged; currentPosition then reports 0.
     */
    private var state: PlaybackStateCompat? = null
    private var durationMs = 0L
    /**
     * Seconds of the toc entries before the current track, added to the track position for the
     * book-wide progress.
     */
    private var previousTocEntriesDuration = 0
    /**
     * Seconds from the start of the current track to the book's end; the track position is
     * subtracted from it for the total remaining.
     */
    private var remainingTocEntriesDuration = 0
    /**
     * True while a finger is on the bar, so ticks do not snap the thumb back.
     */
    private var isTracking = false
    /**
     * Stops by itself once the bar has left its window, so a closed player does not keep ticking.
     */
    private val tick = Runnable {
        if (seekBar.isAttachedToWindow) {
            update()
        }
    }

    init {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    updateLabels(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                isTracking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                isTracking = false
                seekListener.onSeek(bar.progress)
            }
        })
    }

    fun playbackStateChanged(
        state: PlaybackStateCompat?,
        durationMs: Long,
        previousTocEntriesDuration: Int,
        remainingTocEntriesDuration: Int,
    ) {
        this.state = state
        this.durationMs = durationMs
        this.previousTocEntriesDuration = previousTocEntriesDuration
        this.remainingTocEntriesDuration = remainingTocEntriesDuration
        update()
    }

    private fun currentPosition(): Long {
        val state = state ?: return 0
        var position = state.position
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            // Example: position 10000 ms, last updated 1500 ms ago at speed 1.5, gives 10000 +
            // 2250 = 12250 ms.
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        }
        // Clamped so a late tick or stale state stays between zero and the track's end.
        return position.coerceIn(0, maxOf(durationMs, 0))
    }

    private fun update() {
        // Removing first keeps at most one pending tick, however often update is called.
        seekBar.removeCallbacks(tick)
        // Bar units are milliseconds, matching the position handed to the seek listener.
        seekBar.max = durationMs.toInt()
        if (!isTracking) {
            val position = currentPosition()
            seekBar.progress = position.toInt()
            updateLabels(position)
        }
        if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
            seekBar.postDelayed(tick, 1000)
        }
    }

    private fun updateLabels(position: Long) {
        val positionSeconds = (position / 1000).toInt()
        val remainingSeconds = ((durationMs - position) / 1000).toInt()
        val totalRemaining = remainingTocEntriesDuration - positionSeconds
        positionLabel.text = DurationFormatter.formatSeconds(positionSeconds)
        // Negated for display, so 65 s left shows as "-1:05".
        remainingLabel.text = DurationFormatter.formatSeconds(-remainingSeconds)
        totalRemainingLabel.text = DurationFormatter.formatSeconds(totalRemaining)
        // Example: 600 s of earlier entries and 30 s into this track reports 630.
        totalProgressListener.onUpdate(previousTocEntriesDuration + positionSeconds, totalRemaining)
    }
}
