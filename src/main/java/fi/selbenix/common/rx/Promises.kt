package fi.selbenix.common.rx

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/*
 * Promise-style helpers: each subscribes at once and gives back the cached Single, so further
 * chaining does not run the upstream again.
 */

infix fun <T> Single<T>.success(block: (T) -> Unit): Single<T> =
    cache().also { it.subscribe({ value -> block(value) }, {}) }

infix fun <T> Single<T>.error(block: (Throwable) -> Unit): Single<T> =
    cache().also { it.subscribe({}, { e -> block(e) }) }

infix fun <T> Single<T>.always(block: (T?, Throwable?) -> Unit): Single<T> =
    cache().also { it.subscribe({ value -> block(value, null) }, { e -> block(null, e) }) }

val <T> SingleSubject<T>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()
