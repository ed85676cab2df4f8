/*
 * Answers access questions for one authorization in this order: everything, then an explicit guid,
 * then a product whose date range fits. Instances come only from the two factory functions.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * The issues an authorization gives access to: everything, or single issues by guid and products,
 * whole or by publish-date ranges.
 */
class IssueAccessEntitlements private constructor(
    val accessToEverything: Boolean,
    val guids: List<String>?,
    val products: List<IssueProductAccessEntitlement>?,
) {
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        if (accessToEverything) return true
        // Guids are compared ignoring case, so an upper-case entitlement guid matches a lower-case
        // catalog guid.
        if (guids?.any { it.equals(catalogEntry.guid, ignoreCase = true) } == true) return true
        // Date ranges include both ends: an issue dated exactly at the from or to date matches. A
        // range without exactly two dates is skipped.
        return products?.any { product ->
            product.productTag == catalogEntry.productTag &&
                (product.dateRanges == null || product.dateRanges.any { range ->
                    range.size == 2 && !catalogEntry.publishDate.before(range[0]) && !catalogEntry.publishDate.after(range[1])
                })
        } ?: false
    }

    /**
     * Only a product entitlement without date ranges counts. A dated entitlement for the product
     * gives false here, even if its ranges are wide.
     */
    fun hasAccessToAllOfProduct(productTag: String): Boolean =
        accessToEverything || products?.any { it.productTag == productTag && it.dateRanges == null } == true

    override fun toString(): String = "IssueAccessEntitlements(everything=$accessToEverything, guids=$guids, products=$products)"

    companion object {
        fun accessToEverything() = IssueAccessEntitlements(true, null, null)

        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?) =
            IssueAccessEntitlements(false, guids, products)
    }
}
