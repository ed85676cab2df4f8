/*
 * Configures the shared UrlProvider for the app id and wraps an AppconfigDownload of its
 * app-config URL. The class exposes only a pass or fail refresh. The order inside init matters,
 * because UrlProvider is configured before appconfigUrl is read.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val appconfigDownload: AppconfigDownload

    init {
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
            UrlProvider.appconfigUrl,
            downloadFactory,
            downloadQueue,
            preferences,
            networkStateProvider
        )
    }

    /**
     * Reports true for every EtagDownload result other than FAILED, and calls back whenever
     * AppconfigDownload invokes its own callback.
     */
    fun updateAppConfig(callback: (Boolean) -> Unit) {
        appconfigDownload.download { status ->
            callback(status != EtagDownload.Result.FAILED)
        }
    }
}
