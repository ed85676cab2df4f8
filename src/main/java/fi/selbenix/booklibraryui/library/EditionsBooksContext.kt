/*
 * Bundles an Editions instance with an optional init token.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.editions.Editions

data class EditionsBooksContext(
    val editions: Editions,
    val initToken: EditionsInitToken?,
)
