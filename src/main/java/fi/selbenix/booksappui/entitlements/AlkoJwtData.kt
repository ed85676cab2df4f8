package fi.selbenix.booksappui.entitlements

import java.util.Date

/**
 * Claims read from the entitlements JWT: the user id (sub) and the end of the offline grace
 * period (ogp), null when the token gives none.
 */
data class AlkoJwtData(
    val sub: String?,
    val offlineGracePeriodEndDate: Date?
)
