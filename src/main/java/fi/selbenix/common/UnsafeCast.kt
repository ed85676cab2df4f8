/*
 * Unchecked casts to a caller-chosen type.
 */
@file:Suppress("UNCHECKED_CAST")

package fi.selbenix.common

fun <T> unsafeCast(value: Any?): T = value as T

/**
 * JvmName keeps the JVM signature from clashing with the function above.
 */
@JvmName("unsafeCastReceiver")
fun <T> Any?.unsafeCast(): T = this as T
