/*
 * Runs one delayed block at a time. While the block is pending, the class calls a progress
 * listener at once and then every 500 ms, so the listener can read timeRemaining. Starting a new
 * timer cancels the old one, and cancel gives the listener one last call after endTime is already
 * null.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import kotlin.time.Duration.Companion.milliseconds

class TimerHandler {
    private val mainHandler = AndroidVersionUtils.currentLooperHandler()
    private var listener: (() -> Unit)? = null
    private var endTime: Long? = null

    private val updateHandler = AndroidVersionUtils.currentLooperHandler()

    val timeRemaining: Long?
        get() = endTime?.let { it - System.currentTimeMillis() }

    fun runAfter(
        delayMillis: Long,
        block: () -> Unit,
        listener: () -> Unit,
    ) {
        cancel()

        endTime = System.currentTimeMillis() + delayMillis
        this.listener = listener

        mainHandler.postDelayed(delayMillis) {
            block()
            cancel()
        }

        updateListener(true)
    }

    fun cancel() {
        mainHandler.removeCallbacksAndMessages(null)
        endTime = null
        updateListener(false)
        listener = null
    }

    private fun updateListener(repeat: Boolean) {
        val listener = listener
        listener?.invoke()

        // Checks the field instead of the local copy, so a listener that cancels during its own
        // call stops the repeat. A tick still queued after cancel finds the listener null and does
        // nothing.
        if (this.listener != null && repeat) {
            updateHandler.removeCallbacksAndMessages(null)
            updateHandler.postDelayed(500.milliseconds.inWholeMilliseconds) {
                updateListener(repeat)
            }
        }
    }
}
