@file:JvmName("ReducerKt")

package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

/**
 * Adds a logging effect that logs whenever an action arrives and a reducer is run.
 */
fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> {
    return Reducer { value, action ->
        val (newValue, effects) = this.run(value, action)
        // This effect never calls its callback, so it sends no action back to the store.
        val effect = Effect<Action> {
            Log.debug(
                """Reducer run:
                    |Action: ${action}
                    |Value: ${newValue}
                    |------------------------------------------
                """.trimMargin())
        }
        // Copied so the list from the wrapped reducer is not changed.
        val e = effects.toMutableList()
        // Placed first so the log line comes before any actions that the reducer's own effects
        // send synchronously.
        e.add(0, effect)
        Pair(newValue, e)
    }
}

/**
 * Debugging intended utility to add an effect to each reducer `run` call.
 * The effect runs `f` as soon as it's run and never calls its callback, so it's expected to not
 * take any time, not handle inputs, nor cause any output.
 * What benefit is there to use this utility rather than a raw reducer body?
 * - Some imperative code could be made more functional in style, at the cost of some verbosity.
 * - Changes to store state are inhibited.
 * - Doing actual work as a result of "debugging" should be less convenient
 */
fun <Value, Action> Reducer<Value, Action>.debug(f: (action: Action, value: Value) -> Unit): Reducer<Value, Action> {
    return Reducer { value, action ->
        val (newValue, effects) = this.run(value, action)
        val effect = Effect<Action> {
            f(action, newValue)
        }
        val e = effects.toMutableList()
        e.add(0, effect)
        Pair(newValue, e)
    }
}
