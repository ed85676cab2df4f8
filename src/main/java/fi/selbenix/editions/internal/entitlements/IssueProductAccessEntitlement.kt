package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * Access to the issues of one product; dateRanges holds [from, to] pairs of publish dates, and
 * null means every issue of the product.
 */
data class IssueProductAccessEntitlement(
    val productTag: String,
    val dateRanges: List<List<Date>>?,
)
