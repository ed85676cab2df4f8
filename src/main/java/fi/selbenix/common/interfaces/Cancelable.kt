package fi.selbenix.common.interfaces

/**
 * Something in flight that can be stopped. Once canceled, it stays canceled.
 */
interface Cancelable {
    fun cancel()

    val isCanceled: Boolean
}
