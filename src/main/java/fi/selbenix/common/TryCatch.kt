package fi.selbenix.common

/** Runs [block] and gives its result, or null if it throws; the exception is logged if [log]. */
inline fun <T> tryCatch(log: Boolean = true, block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        if (log) Log.warn(e)
        null
    }
}
