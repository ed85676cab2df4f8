package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

/**
 * A running effect.
 * `Effect<Action>` is the result of the Reducer. It's an asynchronous function, that expects a
 * callback taking the Action.
 *
 * The callback should only be called when the Effect is completed - work done, response received,
 * error occurred. If the Effect already completed the callback may be called immediately from the
 * scope of the run function.
 */
class Effect<A>(val run: (f: (A) -> Unit) -> Unit) {

    /**
     * Map output value.
     * Maps the output type to a different Effect type.
     * The original effect will be called, and the resulting type will be passed to the next effect.
     */
    fun <B> map(f: (A) -> B): Effect<B> {
        // f runs each time the original effect calls back, not when this Effect is built.
        return Effect { callback ->
            run { a ->
                callback(f(a))
            }
        }
    }

    /**
     * Map output value to another effect.
     * Call the initial effect, and on completion, the next effect.
     * If the mapped effect takes time, also the original effect will take that time.
     * So this method shouldn't be used to begin orthogonal effects, that could be run outside the
     * scope of the initial completion.
     */
    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> {
        return Effect { callback ->
            run { a ->
                f(a).run(callback)
            }
        }
    }

    /**
     * Map output value, ignoring null values.
     * When the original action returns a new value, it's converted using the transform.
     * If the transformed value is non-null, that is then passed to the callback.
     * If the transformed value is null, then the callback is not called.
     * This allows the implementation to be simplified, when certain actions being received from
     * the original effect mean no new action should be sent to the store.
     */
    fun <B> compactMap(f: (A) -> B?): Effect<B> {
        return Effect { callback ->
            run { a ->
                val b = f(a)
                // A null result drops the action, so callback may never be called for this run.
                if (b != null) {
                    callback(b)
                }
            }
        }
    }

    /**
     * Delivers the output value to the callback on the given scheduler.
     */
    fun receiveOn(scheduler: Scheduler): Effect<A> {
        return Effect { callback ->
            run { a ->
                scheduler.scheduleDirect {
                    // The callback runs on the scheduler's thread, not on the thread where the
                    // original effect completed.
                    callback(a)
                }
            }
        }
    }

    companion object {

        fun <A> action(o: A): Effect<A> {
            return Effect {
                // The callback is called synchronously inside run. In ReducerStore.send this
                // re-enters send before the loop moves to the next effect.
                it(o)
            }
        }

    }

}
