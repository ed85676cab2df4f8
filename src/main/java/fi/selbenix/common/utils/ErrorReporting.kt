package fi.selbenix.common.utils

/** Where error reports and breadcrumbs go, e.g. a crash reporting service. */
interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)
    fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?)
    fun sendErrorReport(message: String)
    fun sendErrorReport(message: String, contextTitle: String?, context: Any?)
    fun addBreadcrumb(message: String)
}
