package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

/** An Observable over a BehaviorSubject that also gives its current value. */
class CurrentValueObservable<T>(private val subject: BehaviorSubject<T>) : Observable<T>() {
    val value: T?
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
