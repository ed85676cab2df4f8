package fi.selbenix.editions.internal.entitlements

fun interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
