/*
 * Schedules an UploadPositions command on the current looper's handler, using this instance as the
 * token so each new schedule or deschedule cancels whatever is still pending.
 */
package fi.selbenix.booklibraryui.position

import android.os.SystemClock
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postAtTime

class PositionSyncDelay() {
    private val handler = AndroidVersionUtils.currentLooperHandler()

    fun scheduleUploadPositions(
        previous: Long?,
        clock: () -> Long
    ): Effect<PositionSyncCommand> =
        Effect { send ->
            val now = clock()
            // The delay is then minus now, 30 seconds after the previous time, or zero with no
            // previous time; for example previous 1000 and now 11000 give then 31000 and a 20000
            // ms delay.
            val then = previous?.plus(30000) ?: now
            handler.removeCallbacksAndMessages(this@PositionSyncDelay) // Reset pending posts
            handler.postAtTime(SystemClock.uptimeMillis() + then - now, this@PositionSyncDelay) {
                send(UploadPositions)
            }
        }

    fun deschedule(): Effect<PositionSyncCommand> =
        Effect {
            handler.removeCallbacksAndMessages(this@PositionSyncDelay) // Reset pending posts
        }
}
