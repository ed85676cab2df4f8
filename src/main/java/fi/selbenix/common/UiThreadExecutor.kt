/*
 * Runs tasks on the main thread's looper. If creating the handler threw, every task is silently
 * dropped.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object UiThreadExecutor : Executor {
    private val handler: Handler? =  try {
        Handler(Looper.getMainLooper())
    } catch (e: Exception) {
        null
    }
    override fun execute(command: Runnable) {
        handler?.post(command)
    }
}
