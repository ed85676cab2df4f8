package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Single
import io.reactivex.disposables.Disposable

object Singles {
    /** Waits for all [singles] and hands their results to [block] in list order. */
    fun all(singles: List<Single<*>>, block: (List<Any>) -> Unit): Disposable {
        @Suppress("UNCHECKED_CAST")
        return Single.zip(singles as List<Single<Any>>) { results -> results.toList() }
            .subscribe({ block(it) }, { Log.error(it) })
    }

    /** A Single settled by whichever of fulfill/reject [block] calls first. */
    fun <T> fromClosure(block: (fulfill: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit): Single<T> =
        Single.create { emitter -> block({ emitter.onSuccess(it!!) }, { emitter.tryOnError(it) }) }
}
