/*
 * Keeps one process-wide ErrorReporting and forwards each report or breadcrumb call to it
 * unchanged, so callers need no reference to the implementation.
 */
package fi.selbenix.common.utils

/** Hands reports on to the configured [ErrorReporting]; does nothing until one is configured. */
object RichieErrorReporting {
    /**
     * A later configure replaces the earlier target. Reports sent before the first configure are
     * dropped, not buffered.
     */
    private var reporting: ErrorReporting? = null

    @JvmStatic
    fun configure(errorReporting: ErrorReporting) {
        reporting = errorReporting
    }

    @JvmStatic
    fun sendErrorReport(throwable: Throwable) {
        reporting?.sendErrorReport(throwable)
    }

    @JvmStatic
    fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?) {
        reporting?.sendErrorReport(throwable, contextTitle, context)
    }

    @JvmStatic
    fun sendErrorReport(message: String) {
        reporting?.sendErrorReport(message)
    }

    @JvmStatic
    fun sendErrorReport(message: String, contextTitle: String?, context: Any?) {
        reporting?.sendErrorReport(message, contextTitle, context)
    }

    @JvmStatic
    fun addBreadcrumb(message: String) {
        reporting?.addBreadcrumb(message)
    }
}
