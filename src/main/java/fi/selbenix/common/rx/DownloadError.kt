/*
 * Wraps a failed download's cause together with the URL it fetched.
 */
package fi.selbenix.common.rx

import java.net.URL

class DownloadError(val url: URL, override val cause: Exception) : Exception("Download failed: $url", cause)
