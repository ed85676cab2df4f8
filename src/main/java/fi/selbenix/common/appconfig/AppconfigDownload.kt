/*
 * Fetches the app configuration over HTTP with ETag support, passes a successful body to
 * AppconfigHolder, and reports the result through the completion callback. The ETag is kept in
 * SharedPreferences through an anonymous EtagDownload.Delegate. When there is no internet
 * connection, the call reports FAILED without starting a request and without touching the stored
 * ETag.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload(
    url: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider
) {

    /**
     * The in-memory download is created once per instance and reused by each download call.
     */
    private val download: EtagDownload = EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue)

    fun download(completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Internet connection not available." }
            completion(EtagDownload.Result.FAILED)
            return
        }

        download.download(object : EtagDownload.Delegate {
            override var etag: String?
                get() {
                // The stored etag is only usable when a config has already been loaded.
                val appconfig = AppconfigHolder.appconfig
                // Without a held config no ETag is offered, so a cached ETag cannot stand in for a
                // config that was never loaded.
                return if (appconfig != null) preferences.getString(ETAG_APPCONFIG_KEY, null) else null
            }

                set(value) {
                preferences.edit().putString(ETAG_APPCONFIG_KEY, value).apply()
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                var prettyResult = result
                if (result == EtagDownload.Result.SUCCESS) {
                    val content = download.responseAsUTF8String
                    // A SUCCESS whose body is missing, or that AppconfigHolder rejects, is
                    // reported as FAILED.
                    if (content == null || !AppconfigHolder.setAppConfig(content)) {
                        prettyResult = EtagDownload.Result.FAILED
                    }
                }

                if(prettyResult == EtagDownload.Result.FAILED) {
                    // The ETag is dropped after any failure, so the next attempt offers no ETag.
                    preferences.edit().remove(ETAG_APPCONFIG_KEY).apply()
                }
                completion(prettyResult)
            }
        })
    }

    companion object {
        private const val ETAG_APPCONFIG_KEY = "almatalentkirjatappconfigetag"
    }
}
