/*
 * Declares one method that builds a URL for an edition id and a bounding box size, and it can
 * throw MalformedURLException.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

interface EditionCoverUrlProvider {
    @Throws(MalformedURLException::class)
    fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL
}
