/*
 * Reports a download-info result as nullable info, nullable exception and nullable gateway error.
 */
package fi.selbenix.editions.internal.entitlements

internal fun interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
