/*
 * Puts Kovenant deferreds and RxJava single subjects behind one resolve/reject interface, so code
 * producing a result need not know which kind awaits it.
 */
package fi.selbenix.booklibraryui

import io.reactivex.subjects.SingleSubject
import nl.komponents.kovenant.Deferred

/**
 * Something that is resolved with a value or rejected with an error, once.
 */
interface Resolvable<V, E> {
    fun resolve(value: V)
    fun reject(error: E)
}

class DeferredResolvable<V, E>(private val deferred: Deferred<V, E>) : Resolvable<V, E> {
    override fun resolve(value: V) {
        deferred.resolve(value)
    }

    override fun reject(error: E) {
        deferred.reject(error)
    }
}

/**
 * Errors are limited to Exception, which the subject's onError accepts as a Throwable.
 */
class SingleResolvable<V : Any>(private val subject: SingleSubject<V>) : Resolvable<V, Exception> {
    override fun resolve(value: V) {
        subject.onSuccess(value)
    }

    override fun reject(error: Exception) {
        subject.onError(error)
    }
}
