/*
 * Lists product tags asynchronously, and maps tags to display names and editions to tags.
 */
package fi.selbenix.editions

import java.util.UUID

interface EditionProductsProvider {
    fun productTags(callback: (Array<String>) -> Unit)
    fun displayNameForProduct(productTag: String): String
    fun productTagForEdition(editionId: UUID): String?
}
