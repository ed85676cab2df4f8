/*
 * Holds the shared DistDownloadInfoProvider. The getter returns null until one is set, and setting
 * again replaces it.
 */
package fi.selbenix.editions.internal.entitlements

internal object DistDownloadInfoProviderHolder {
    private var downloadInfoProvider: DistDownloadInfoProvider? = null

    fun setDownloadInfoProvider(provider: DistDownloadInfoProvider) {
        downloadInfoProvider = provider
    }

    fun getDownloadInfoProvider(): DistDownloadInfoProvider? = downloadInfoProvider
}
