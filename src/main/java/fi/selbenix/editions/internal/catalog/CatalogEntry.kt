package fi.selbenix.editions.internal.catalog

import java.util.Date

/**
 * What access checks need to know of an issue.
 */
interface CatalogEntry {
    val guid: String
    val productTag: String
    val publishDate: Date
    val isAvailableFree: Boolean
}
