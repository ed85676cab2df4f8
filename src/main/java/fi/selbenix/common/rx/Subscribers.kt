/*
 * Gives Observable, Single and Completable a subscribeBy with named, defaulted callbacks, so
 * callers pass only the handlers they need.
 */
package fi.selbenix.common.rx

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins

private val onNextStub: (Any) -> Unit = {}
/**
 * An unhandled error is not swallowed: it goes to RxJavaPlugins.onError wrapped in
 * OnErrorNotImplementedException.
 */
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }
private val onCompleteStub: () -> Unit = {}

/**
 * onNext comes last so a trailing lambda fills it, e.g. obs.subscribeBy { show(it) }.
 */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub
): Disposable = subscribe(onNext, onError, onComplete)

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub
): Disposable = subscribe(onSuccess, onError)

fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub
): Disposable = subscribe(onComplete, onError)

/** Adds this disposable to [bag], so it is disposed together with it. */
fun Disposable.disposeIn(bag: CompositeDisposable): Disposable = apply { bag.add(this) }
