package fi.selbenix.editions.internal.model

/**
 * How the app was started: ALERT when from an alert notification, which skips the entitlements
 * refresh at start.
 */
enum class NotificationType {
    NONE,
    ALERT,
}
