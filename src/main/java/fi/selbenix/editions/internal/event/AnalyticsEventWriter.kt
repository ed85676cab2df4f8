/*
 * Maps each reader callback to an AnalyticsEventId and sends it through write. write checks the
 * configuration, parses the issue id as a UUID, looks the issue up and adds an IssueGuid
 * parameter. All state lives in this object and is set only by configure.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.Log
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.maggio.reader.analytics.ReaderAnalyticsListener
import java.util.UUID

/**
 * Receives the reading activity's events and writes them to the sink with the issue's guid, as
 * the catalog knows it. Events are dropped until configure is called with enabled, and events of
 * issues not in the catalog are dropped.
 */
internal object AnalyticsEventWriter : ReaderAnalyticsListener {
    private var enabled = false
    private var sink: EventSink? = null
    private var issueCatalog: IssueCatalog? = null

    fun configure(enabled: Boolean, sink: EventSink, issueCatalog: IssueCatalog) {
        this.enabled = enabled
        this.sink = sink
        this.issueCatalog = issueCatalog
    }

    override fun readingActivityCreated(issueId: String) {
        write(AnalyticsEventId.EVENT_DID_CREATE_READING_ACTIVITY, issueId, emptyMap())
    }

    override fun pageChanged(issueId: String, pageNumber: Int, pageCount: Int) {
        // Page values are sent as strings: page 3 of 24 gives IssuePageNumber "3" and
        // IssuePageCount "24".
        write(
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE,
            issueId,
            mapOf("IssuePageNumber" to pageNumber.toString(), "IssuePageCount" to pageCount.toString()),
        )
    }

    override fun readingActivityDestroyed(issueId: String) {
        write(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY, issueId, emptyMap())
    }

    private fun write(eventId: AnalyticsEventId, issueId: String, parameters: Map<String, Any?>) {
        // Copied to a local so the null check holds for the rest of the call.
        val sink = this.sink
        if (!enabled || sink == null) return
        val uuid = try {
            UUID.fromString(issueId)
        } catch (e: IllegalArgumentException) {
            Log.warn { "Event $eventId for an issue id that is not a UUID: $issueId" }
            return
        }
        // A null catalog drops the event the same way an unknown issue does.
        val issue = issueCatalog?.issue(uuid)
        if (issue == null) {
            Log.warn { "Event $eventId for an issue not in the catalog: $issueId" }
            return
        }
        // The guid comes from the catalog UUID, so a mixed-case input id is written in lower-case
        // canonical form. A parameters entry named IssueGuid would replace it, because the
        // right-hand map wins.
        sink.write(eventId, mapOf("IssueGuid" to issue.uuid.toString()) + parameters)
    }
}
