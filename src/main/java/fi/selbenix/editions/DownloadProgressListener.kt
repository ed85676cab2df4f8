package fi.selbenix.editions

import java.util.UUID

/**
 * Progress of one edition download. progress is 0..1, or -1 when the total size is unknown.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(editionId: UUID)
    fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        totalBytes: Long,
    )
    fun editionDidDownload(editionId: UUID)
    fun editionDidFailDownload(editionId: UUID, exception: Exception)
    fun editionDidFailWithNoEntitlements(editionId: UUID)
}
