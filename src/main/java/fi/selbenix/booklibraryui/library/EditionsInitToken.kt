/*
 * Holds a one-time signal that editions initialization has finished, exposed as a current-value
 * observable that starts at WAITING. Subscribers such as the library loader react to COMPLETED.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

public class EditionsInitToken {

    public enum class InitCompletion {
        WAITING,
        FAILED,
        COMPLETED,
    }

    private val initCompletedSubject: BehaviorSubject<InitCompletion> = BehaviorSubject.createDefault(InitCompletion.WAITING)

    public val initCompleted: CurrentValueObservable<InitCompletion> = CurrentValueObservable(initCompletedSubject)

    public fun setInitCompleted(success: Boolean) {
        // Once COMPLETED is set, the value is frozen and later calls only log a warning. A FAILED
        // value can still be replaced by a later call.
        if (initCompletedSubject.value === InitCompletion.COMPLETED) {
            Log.warn("Already set as completed.")
        } else {
            initCompletedSubject.onNext(if (success) InitCompletion.COMPLETED else InitCompletion.FAILED)
        }
    }

    public companion object {
        /**
         * The returned token is already COMPLETED, so new subscribers receive COMPLETED at once
         * from the BehaviorSubject.
         */
        public fun completed(): EditionsInitToken = EditionsInitToken().apply {
            setInitCompleted(true)
        }
    }
}
