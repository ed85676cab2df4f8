/*
 * Runs a block on a background executor, either the one passed in or RxJava's io scheduler, and
 * then hands its result to a block on the UI executor. The returned Disposable can cancel the
 * chain. The other overloads only fill in an empty main block or the default executor.
 */
@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

fun <T> asyncTask(backgroundBlock: () -> T, mainBlock: (T) -> Unit = {}, executor: Executor? = null): Disposable {
    // The result is wrapped in Optional so that a null T can pass through RxJava, which rejects
    // null values, and is cast back before mainBlock. Errors from either block are rethrown, not
    // swallowed.
    return Single.just(Unit)
        .observeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
        .map { Optional(backgroundBlock()) }
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy({ throw it }, { @Suppress("UNCHECKED_CAST") mainBlock(it.value as T) })
}

fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit, executor: Executor? = null): Disposable {
    // The Unit result is ignored so that a no-argument main block can be used.
    return asyncTask(backgroundBlock, { mainBlock() }, executor)
}

fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable {
    return voidAsyncTask(backgroundBlock, {}, executor)
}

fun <T> asyncTask(backgroundBlock: () -> T): Disposable {
    return asyncTask(backgroundBlock, {}, null)
}

fun <T> asyncTask(backgroundBlock: () -> T, mainBlock: (T) -> Unit): Disposable {
    return asyncTask(backgroundBlock, mainBlock, null)
}

fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit): Disposable {
    return voidAsyncTask(backgroundBlock, mainBlock, null)
}
