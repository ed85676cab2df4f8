package fi.selbenix.editions

/**
 * One reader event. Parameter values are Strings: "IssueGuid", and for page events
 * "IssuePageNumber" (1-based) and "IssuePageCount".
 */
data class AnalyticsEvent(
    val name: AnalyticsEventId,
    val parameters: Map<String, Any?>,
)
