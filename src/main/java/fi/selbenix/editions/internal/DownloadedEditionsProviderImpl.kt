/*
 * Lists downloaded edition ids as the uuids of catalog issues flagged
 * isReadyToBePreparedForPresentation, keeping catalog order, and returns them as an array.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class DownloadedEditionsProviderImpl(private val issueCatalog: IssueCatalog) : DownloadedEditionsProvider {
    override fun downloadedEditions(): Array<UUID> =
        issueCatalog.allIssues()
            .filter { it.isReadyToBePreparedForPresentation }
            .map { it.uuid }
            .toTypedArray()
}
