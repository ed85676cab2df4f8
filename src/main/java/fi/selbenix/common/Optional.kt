package fi.selbenix.common

/** A value that may be null, for streams and holders that cannot carry null themselves. */
data class Optional<T>(val value: T?)
