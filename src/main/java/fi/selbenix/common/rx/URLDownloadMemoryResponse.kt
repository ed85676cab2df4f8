/*
 * Wraps a finished in-memory download's body, status code and header lookup; make reads the bytes
 * and status once, while each header lookup goes back to the download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

data class URLDownloadMemoryResponse(
    val bytes: ByteArray,
    private val getHeader: (String) -> String?,
    val statusCode: Int
) {
    fun responseHeader(name: String): String? = getHeader(name)

    companion object {
        fun make(download: URLDownload) = URLDownloadMemoryResponse(
            download.downloadedBytes,
            { name -> download.getResponseHeader(name) },
            download.httpStatusCode
        )
    }
}
