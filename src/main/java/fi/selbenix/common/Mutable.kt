package fi.selbenix.common

/** A box holding a value that a closure can replace. */
class Mutable<T>(var value: T? = null)
