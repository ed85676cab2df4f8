package fi.selbenix.editions

/**
 * The kinds of reader events passed to [AnalyticsListener].
 */
enum class AnalyticsEventId {
    EVENT_DID_CREATE_READING_ACTIVITY,
    EVENT_DID_NAVIGATE_TO_PAGE,
    EVENT_DID_DESTROY_READING_ACTIVITY,
}
