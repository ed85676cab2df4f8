package fi.selbenix.editions

import java.util.Date
import java.util.UUID

interface EditionDisplayInfoProvider {
    /**
     * The edition's title, or null when it is not in the feed.
     */
    fun title(editionId: UUID): String?

    fun publishDate(editionId: UUID): Date?
}
