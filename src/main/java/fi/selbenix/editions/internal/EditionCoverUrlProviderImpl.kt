/*
 * Builds a scaled cover image URL for an edition from the issue catalog, and signals a missing
 * issue or cover as MalformedURLException.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.EditionCoverUrlProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

/**
 * The cover comes from the issue's "cover_url" in the feed, scaled to the bounding box.
 */
internal class EditionCoverUrlProviderImpl(private val issueCatalog: IssueCatalog) : EditionCoverUrlProvider {
    @Throws(MalformedURLException::class)
    override fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL {
        // An edition absent from the catalog, or one with no coverUrl, throws here, since the
        // method must return a non-null URL.
        val coverUrl = issueCatalog.issue(editionId)?.coverUrl
            ?: throw MalformedURLException("No cover for edition $editionId")
        // The URL constructor also throws MalformedURLException if the scaled string is not a
        // valid URL.
        return URL(ScaledImageUrlProvider.scaledImageUrl(coverUrl, boundingBoxSize.width, boundingBoxSize.height, 1))
    }
}
