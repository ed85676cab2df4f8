package fi.selbenix.common

/** Soft assertions: a failure is logged, and thrown only when [hardAssertionsEnabled]. */
object RAssert {
    @JvmStatic
    var hardAssertionsEnabled: Boolean = false

    @JvmStatic
    fun assert(condition: Boolean): Boolean {
        if (!condition) {
            Log.log(Log.WARN, "Assertion failed", Throwable(), 1)
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failed")
            }
        }
        return condition
    }
}
