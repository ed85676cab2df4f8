/*
 * Answers product questions by scanning every issue in the catalog on each call; nothing is
 * cached.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionProductsProviderImpl(
    private val issueCatalog: IssueCatalog
) :
    EditionProductsProvider {
    // EditionProductsProvider

    override fun productTags(callback: (Array<String>) -> Unit) {
        // Duplicates are dropped while keeping the order in which each tag first appears.
        val tags = issueCatalog.allIssues()
            .map { it.productTag }
            .toSet()
            .toTypedArray()
        callback(tags)
    }

    /**
     * Uses the first matching issue's name; an unknown tag yields an empty string.
     */
    override fun displayNameForProduct(productTag: String) =
        issueCatalog.allIssues().firstOrNull { it.productTag == productTag }?.productName ?: ""

    override fun productTagForEdition(editionId: UUID): String? {
        return issueCatalog.allIssues().firstOrNull { it.uuid == editionId }?.productTag
    }
}
