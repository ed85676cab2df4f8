package fi.selbenix.common.reducerstore

/**
 * Gives the new value for a value and an action, together with the effects to run afterwards.
 */
class Reducer<Value, Action>(val run: (value: Value, action: Action) -> Pair<Value, List<Effect<Action>>>)
