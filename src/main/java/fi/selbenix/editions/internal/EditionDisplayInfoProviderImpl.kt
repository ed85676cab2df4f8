/*
 * Reads an edition's title and publish date from the issue catalog; both are null when the catalog
 * has no issue with that id.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.Date
import java.util.UUID

internal class EditionDisplayInfoProviderImpl(private val issueCatalog: IssueCatalog) : EditionDisplayInfoProvider {
    override fun title(editionId: UUID): String? = issueCatalog.issue(editionId)?.name

    override fun publishDate(editionId: UUID): Date? = issueCatalog.issue(editionId)?.publishDate
}
