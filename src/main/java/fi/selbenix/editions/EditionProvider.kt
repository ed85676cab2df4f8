package fi.selbenix.editions

import java.util.UUID

interface EditionProvider {
    /**
     * Ids of all editions in the feed, newest first.
     */
    fun editions(): Array<UUID>

    /**
     * Ids of the editions of one product, newest first.
     */
    fun editions(productTag: String): Array<UUID>
}
