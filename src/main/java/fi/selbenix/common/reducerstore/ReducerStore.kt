package fi.selbenix.common.reducerstore

import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A store that manipulates an internal value according to actions and a reducer.
 */
class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {

    val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher

    val currentValue: Value
        get() = value

    /**
     * Sends the action to the reducer, updates the value, and runs the effects.
     * Must be called from the required looper, if one is set.
     */
    fun send(action: Action) {
        // The check is skipped when requiredLooper is null, so any thread may send then.
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }
        val (newValue, effects) = reducer.run(value, action)
        // The value is stored and published before the effects run, so effects that call back
        // synchronously reduce against the new value.
        updateValue(newValue)
        for (effect in effects) {
            effect.run { send(it) }
        }
    }

    private fun updateValue(value: Value) {
        // Subscribers are notified before the value is assigned, so currentValue still gives the
        // old value inside onNext.
        valuePublisher.onNext(StoreValueChange(this.value, value))
        this.value = value
    }

}
