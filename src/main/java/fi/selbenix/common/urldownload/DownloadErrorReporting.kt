/*
 * Reports downloads whose HTTP status is 404 or higher, unless error reporting is disabled in the
 * queue settings. The message text carries a shortened URL, and the full URL goes in the extras.
 */
package fi.selbenix.common.urldownload

import android.net.Uri
import fi.selbenix.common.utils.RichieErrorReporting
import java.net.URL

object DownloadErrorReporting {
    fun sendErrorReportIfNeeded(download: URLDownload) {
        if (download.httpStatusCode >= 404 && !UrlDownloadQueueSettings.isErrorReportingDisabled) {
            // If shortening fails, that exception is reported instead, and the status report is
            // skipped.
            truncatedUrl(download.url)?.let { truncatedUrl ->
                val extras = mapOf("URL" to download.url.toString())
                RichieErrorReporting.sendErrorReport("HTTP status code ${download.httpStatusCode} for URL: $truncatedUrl", "Error details", extras)
            }
        }
    }

    // Keeps only the scheme, authority and the first three path segments
    private fun truncatedUrl(downloadUrl: URL): String? {
        return try {
            val uri = Uri.parse(downloadUrl.toString())
            // Scheme and authority come from the java.net.URL, while the path segments come from
            // the parsed Uri.
            val builder = Uri.Builder().scheme(downloadUrl.protocol)
                .encodedAuthority(downloadUrl.authority)

            var path = ""
            // For the path /a/b/c/d the segments join to "a/b/c", because the loop stops after
            // index 2; fewer segments are kept whole.
            for ((index, item) in uri.pathSegments.withIndex()) {
                path =
                    if (index == 0) {
                        path + item
                    } else {
                        "$path/$item"
                    }
                if (index >= 2) {
                    break
                }
            }
            builder.path(path)
            return builder.build().toString()
        } catch (exception: Exception) {
            RichieErrorReporting.sendErrorReport(exception)
            null
        }
    }
}
