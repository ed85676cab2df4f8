package fi.selbenix.editions

/**
 * Receives the reader's analytics events, already tied to the issue they belong to.
 */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
