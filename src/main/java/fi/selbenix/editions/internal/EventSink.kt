package fi.selbenix.editions.internal

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

/**
 * Turns the events AnalyticsEventWriter collects into AnalyticsEvents for the app's listener.
 */
internal class EventSink(private val listener: AnalyticsListener) {
    fun write(eventId: AnalyticsEventId, parameters: Map<String, Any?>) {
        listener.onAnalyticsEvent(AnalyticsEvent(eventId, parameters))
    }
}
