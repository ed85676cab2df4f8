/*
 * Identifies an edition by UUID and nests a value type for its loading progress.
 */
package fi.selbenix.booklibraryui

import java.util.UUID

data class Edition(val uuid: UUID) {
    data class LoadingState(
        val progress: Float,
        val downloadedBytes: Long,
        val expectedTotalBytes: Long,
        val isBeingPreparedForPresentation: Boolean
    )
}
