package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * A distribution service authorization: the blob that download-info requests carry and the
 * entitlements it gives, valid until expiryDate (no date: no expiry).
 */
class DistAuthorization(
    val blob: String,
    val expiryDate: Date?,
    val entitlements: IssueAccessEntitlements,
) {
    val hasExpired: Boolean
        get() = expiryDate?.before(Date()) ?: false
}
