/*
 * Resumes the library event logger's session when the Optional holds a logger, and does nothing
 * otherwise.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger

internal object ResumeLibraryEventSession : (Optional<LibraryEventLogger>) -> Unit {
    override fun invoke(it: Optional<LibraryEventLogger>) {
        it.value?.resumeSession()
    }
}
