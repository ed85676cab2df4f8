package fi.selbenix.common.promise

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * Wraps Single so that it's possible to create instance without value.
 * Single value can be set later and retrieved through other single wrapper referencing the same
 * instance.
 * Set may be called only once. Get may be called any number of times, but the block is called only
 * when a value is present.
 */
class ProviderSingleWrapper<T : Any> {

    private val singleSubject = SingleSubject.create<T>()!!
    val single: Single<T> = singleSubject
    @JvmName("single") fun getSingle(): Single<T> = single

    val isSet: Boolean
        get() = singleSubject.hasValue()

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    fun get(block: (T) -> Unit) {
        // If the value is already set, block runs right away on this thread. Otherwise it runs
        // once, on the thread that later calls set().
        singleSubject.subscribe { block(it) }
    }

    /**
     * blockingGet is reached only after hasValue() is true, so this never waits and returns null
     * until set() has been called.
     */
    fun get(): T? {
        return if (singleSubject.hasValue()) {
            singleSubject.blockingGet()
        } else null
    }

}
