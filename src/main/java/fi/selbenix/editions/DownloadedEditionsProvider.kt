package fi.selbenix.editions

import java.util.UUID

interface DownloadedEditionsProvider {
    /**
     * The editions that are downloaded and ready to be opened.
     */
    fun downloadedEditions(): Array<UUID>
}
