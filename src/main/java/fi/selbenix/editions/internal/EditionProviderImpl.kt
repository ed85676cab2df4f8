/*
 * Lists edition ids from the issue catalog, newest publish date first, optionally limited to one
 * product tag.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionProviderImpl(private val issueCatalog: IssueCatalog) : EditionProvider {
    override fun editions(): Array<UUID> =
        issueCatalog.allIssues().sortedByDescending { it.publishDate }.map { it.uuid }.toTypedArray()

    /**
     * Filters by exact, case-sensitive tag match before sorting; an unknown tag gives an empty
     * array.
     */
    override fun editions(productTag: String): Array<UUID> =
        issueCatalog.allIssues().filter { it.productTag == productTag }
            .sortedByDescending { it.publishDate }.map { it.uuid }.toTypedArray()
}
