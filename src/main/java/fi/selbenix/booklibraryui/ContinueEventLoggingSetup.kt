package fi.selbenix.booklibraryui

import fi.selbenix.common.analytics.http.HttpEventLogger

/**
 * A null logger is passed on unchanged to the controller's setup step.
 */
internal class ContinueEventLoggingSetup(private val httpEventLogger: HttpEventLogger?) : () -> Unit {
    override fun invoke() {
        BookLibraryController.continueEventLoggingSetup(httpEventLogger)
    }
}
