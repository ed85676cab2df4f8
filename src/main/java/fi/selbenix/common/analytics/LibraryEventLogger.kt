package fi.selbenix.common.analytics

/** Receives the library's analytics events and the app's session changes. */
interface LibraryEventLogger {
    fun onEvent(event: Event)
    fun startSession()
    fun endSession()
    fun resumeSession()
    fun onAppToForeground()
    fun onAppToBackground()
}
