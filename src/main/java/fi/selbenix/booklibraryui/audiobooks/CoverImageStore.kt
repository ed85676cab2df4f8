/*
 * Stores downloaded cover images in one directory, one file per Guid named by its string form.
 * fetchCoverImage asks for a height-limited image URL and downloads it into a temp file through
 * the shared queue. After a 2xx response it moves that file onto the cover path and reports the
 * outcome through the returned Single. Cover files are only written after a download finishes, so
 * a half-finished download stays in the temp directory.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL

class CoverImageStore(
    private val coverImageDirectory: File,
    private val downloadTempDirectory: File,
    private val downloadQueue: IUrlDownloadQueue
) {
    init {
        // A failure to create the directory is only logged, and construction still succeeds.
        if (!coverImageDirectory.exists() && !coverImageDirectory.mkdirs()) {
            Log.warn { "Could not create cover image dir: $coverImageDirectory" }
        }
    }

    fun coverImageFile(guid: Guid): File =
        File(coverImageDirectory, guid.toString())

    fun isCoverDownloaded(guid: Guid): Boolean =
        coverImageFile(guid).exists()

    fun fetchCoverImage(guid: Guid, url: URL): Single<File> {
        val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(
            url.toString(),
            width = 0,
            height = DimensionProvider.maxCoverHeight,
            scale = 1
        )
        // The temp name comes from the guid, so fetches for different covers never share a temp
        // file.
        val tempFile = File(downloadTempDirectory, "${guid}.coverdownload")
        val destinationFile = coverImageFile(guid)

        // The subject turns the listener callback into the Single returned to the caller.
        val singleSubject = SingleSubject.create<File>()
        val download = downloadQueue.urlDownloadFactory.downloadToFile(URL(scaledUrl), tempFile)
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                when {
                    !success -> singleSubject.onError(e ?: Exception("Download failed: $destinationFile"))
                    // Integer division groups statuses by their hundreds: 200 and 204 both give 2,
                    // while 304 gives 3 and falls through to the error branch.
                    download.httpStatusCode / 100 == 2 -> {
                        // How renameTo treats an existing target depends on the platform, so the
                        // old cover is deleted first.
                        if (destinationFile.exists() && !destinationFile.delete()) {
                            Log.warn { "Could not delete existing destination file: $destinationFile" }
                        }
                        if (!tempFile.renameTo(destinationFile)) {
                            val message = "Could not move downloaded file ($tempFile) to destination file: $destinationFile"
                            Log.warn { message }
                            singleSubject.onError(Exception(message))
                        }
                        singleSubject.onSuccess(destinationFile)
                    }
                    else -> singleSubject.onError(e ?: Exception("Download failed: $destinationFile"))
                }
            }
        })
        // The listener is attached before queueing, so it is already in place when the download
        // runs.
        downloadQueue.queueDownload(download)

        return singleSubject
    }

    fun delete(guid: Guid) {
        val coverFile = coverImageFile(guid)
        // delete returns false for a missing file, so deleting a guid that has no cover only logs
        // a warning.
        if (!coverFile.delete()) {
            Log.warn { "Could not delete cover file: $coverFile" }
        }
    }
}
