/*
 * Builds the metadata address for one guid under a prefix, downloads it into a given file through
 * an EtagDownload, and exposes the outcome as a Single. The etag passed at construction is offered
 * to the download, and any new etag the download reports is handed to the caller's callback rather
 * than kept here.
 */
package fi.selbenix.booklibraryui.metadata

import android.net.Uri
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL

/**
 * Encapsulates the process of downloading a book's metadata.
 */
class BookMetadataDownload(
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory,
    private val prefixUrl: URL,
    private val guid: Guid,
    private val metadataFile: File,
    private val etag: String?
) {

    fun download(etagUpdate: (newEtag: String?) -> Unit): Single<EtagDownload.Result> {
        // A prefix P yields P/metadata/<guid>.json, with each segment added by appendPath so it is
        // encoded as a path segment.
        val metadataUrl = Uri.parse(prefixUrl.toString()).buildUpon()
            .appendPath("metadata")
            .appendPath("$guid.json")
            .build()
        val request = URL(metadataUrl.toString())

        val download = downloadFactory.downloadToFile(request, metadataFile)
        val subject = SingleSubject.create<EtagDownload.Result>()

        val etagDownload = EtagDownload(download, downloadQueue)
        val delegate = object : EtagDownload.Delegate {

            // Reads always return the constructor's etag, and writes go only to etagUpdate, so a
            // new value is not seen by later reads through this delegate.
            override var etag: String?
                get() = this@BookMetadataDownload.etag
                set(value) = etagUpdate(value)

            override fun onDownloadCompleted(
                download: URLDownload,
                result: EtagDownload.Result
            ) = subject.onSuccess(result)
        }

        etagDownload.download(delegate)

        // A SingleSubject keeps its single result, so a subscriber that arrives after the download
        // has finished still receives it.
        return subject
    }
}
