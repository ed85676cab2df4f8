package fi.selbenix.common.promise

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The current-value counterpart of ProviderSingleWrapper: may be created without a value and
 * updated any number of times; observers get the latest value and every later one.
 */
class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    val value: T?
        get() = subject.value

    fun update(value: T) {
        subject.onNext(value)
    }

    fun getObservable(): Observable<T> = subject
}
