/*
 * Bundles a download's URL with its request options; only url has no default.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false
)
