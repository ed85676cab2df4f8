/*
 * Holds shared executors: uiExecutor is UiThreadExecutor, cpuExecutor and fsExecutor each run
 * tasks one at a time in submission order, and cpuPoolExecutor adds threads on demand for parallel
 * work.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()

    // Kotlin callers also ask for the executors in getter form.
    @JvmName("uiExecutor") fun getUiExecutor(): Executor = uiExecutor
    @JvmName("cpuExecutor") fun getCpuExecutor(): Executor = cpuExecutor
    @JvmName("fsExecutor") fun getFsExecutor(): Executor = fsExecutor
}
