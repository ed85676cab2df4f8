package fi.selbenix.booklibraryui

import fi.selbenix.common.analytics.http.HttpEventLogger

/**
 * A null logger skips the controller's setup step.
 */
internal class ContinueEventLoggingSetup(private val httpEventLogger: HttpEventLogger?) : () -> Unit {
    override fun invoke() {
        BookLibraryController.continueEventLoggingSetup(httpEventLogger ?: return)
    }
}
