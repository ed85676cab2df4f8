package fi.selbenix.common

/**
 * Logging facade. [level] sets how much is written: 1 errors, 2 warnings, 3 info, 4 debug,
 * 5 verbose. A message is written when its level is at most [level].
 */
object Log {
    const val ERROR = 1
    const val WARN = 2
    const val INFO = 3
    const val DEBUG = 4
    const val VERBOSE = 5

    @JvmStatic
    var level: Int = DEBUG

    @JvmStatic
    fun isEnabled(messageLevel: Int): Boolean = messageLevel <= level

    @JvmStatic
    fun log(level: Int, msg: String, t: Throwable?) = log(level, msg, t, 0)

    /** [extraDepth] is the number of stack frames above the caller to skip when tagging. */
    @JvmStatic
    fun log(level: Int, msg: String, t: Throwable?, extraDepth: Int) {
        if (!isEnabled(level)) return
        val tag = callerTag(extraDepth)
        val priority = when (level) {
            ERROR -> android.util.Log.ERROR
            WARN -> android.util.Log.WARN
            INFO -> android.util.Log.INFO
            DEBUG -> android.util.Log.DEBUG
            else -> android.util.Log.VERBOSE
        }
        android.util.Log.println(priority, tag, if (t != null) msg + '\n' + android.util.Log.getStackTraceString(t) else msg)
    }

    private fun callerTag(extraDepth: Int): String {
        val frames = Throwable().stackTrace
        val first = frames.indexOfFirst { it.className != Log::class.java.name && !it.className.startsWith(Log::class.java.name + "$") }
        val frame = frames.getOrNull(if (first < 0) 0 else first + extraDepth) ?: return "Log"
        return frame.className.substringAfterLast('.').substringBefore('$').take(23)
    }

    @JvmStatic fun verbose(msg: String) = log(VERBOSE, msg, null)
    @JvmStatic fun debug(msg: String) = log(DEBUG, msg, null)
    @JvmStatic fun info(msg: String) = log(INFO, msg, null)
    @JvmStatic fun warn(msg: String) = log(WARN, msg, null)
    @JvmStatic fun error(msg: String) = log(ERROR, msg, null)

    /** A null error (a failure that came without one) is logged as such. */
    @JvmStatic fun debug(t: Throwable?) = log(DEBUG, t.toString(), t)
    @JvmStatic fun warn(t: Throwable?) = log(WARN, t.toString(), t)
    @JvmStatic fun error(t: Throwable?) = log(ERROR, t.toString(), t)
    @JvmStatic fun warn(msg: String, t: Throwable?) = log(WARN, msg, t)
    @JvmStatic fun error(msg: String, t: Throwable?) = log(ERROR, msg, t)

    inline fun verbose(msg: () -> String) { if (isEnabled(VERBOSE)) log(VERBOSE, msg(), null) }
    inline fun debug(msg: () -> String) { if (isEnabled(DEBUG)) log(DEBUG, msg(), null) }
    inline fun info(msg: () -> String) { if (isEnabled(INFO)) log(INFO, msg(), null) }
    inline fun warn(msg: () -> String) { if (isEnabled(WARN)) log(WARN, msg(), null) }
    inline fun error(msg: () -> String) { if (isEnabled(ERROR)) log(ERROR, msg(), null) }
}
