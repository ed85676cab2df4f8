// Stand-in for the ads SDK's AdManager facade (the SDK is not served). Only the members the app
// calls, with the JVM names it reaches by reflection (getAppdataNetworking, the static 5-argument
// create, invalidate, getMraidFile, getUserToken). Networking is the project's own
// URLDownloadQueue; slot ads run the first commit's SlotAdSelector with the selector script of the
// appdata server. The ads appdata lives under /ads on the appconfig host (which the Cronet stand-in
// maps to the stand-in server), or under the URL of the system property ads.stub.appdataUrl: it
// serves APP_ID/selector.js and takes the analytics events POSTed to APP_ID/events.
package fi.selbenix.ads

import android.app.Application
import android.content.Context
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader.TokenListener
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AdManager private constructor(
    private val application: Application,
    private val appId: String,
    storageOption: StorageOption,
    val appdataNetworking: IAppdataNetworking,
    private val isAdInventoryAnalyticsEnabled: Boolean,
) {
    private val dataDir: File = File(
        (if (storageOption == StorageOption.EXTERNAL) StorageOption.sdCardFilesDir(application) else null) ?: application.filesDir,
        "ads/$appId",
    )
    private val preferences = application.getSharedPreferences("ads_$appId", Context.MODE_PRIVATE)

    @Volatile
    private var slotAdSelector: ISlotAdSelector? = null

    private fun appdataUrl(path: String): URL {
        val base = System.getProperty("ads.stub.appdataUrl")?.let { URL(it.trimEnd('/')) } ?: URL(UrlProvider.appconfigUrl, "/ads")
        return URL("$base/$appId/$path")
    }

    /** Fetches the selector script and starts slot ads with it. */
    fun setUsesSlotAds() {
        val download = appdataNetworking.downloadToMemory(appdataUrl("selector.js"))
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val script = download.responseAsUTF8String
                if (!success || download.httpStatusCode != 200 || script == null) {
                    Log.error { "Slot ad selector not loaded: ${download.httpStatusCode} $error" }
                    return
                }
                slotAdSelector?.release()
                slotAdSelector = SlotAdSelector(script, GlobalParameters())
            }
        })
        appdataNetworking.queueDownload(download)
    }

    fun addAnalyticsEvent(category: String, names: JSONArray, attributes: JSONObject) {
        val event = JSONObject()
            .put("app_id", appId)
            .put("user_token", userToken())
            .put("category", category)
            .put("names", names)
            .put("attributes", attributes)
            .put("time", System.currentTimeMillis())
        val download = appdataNetworking.downloadToMemory(appdataUrl("events"))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.uploadContentType = "application/json"
        download.bytesToUpload = event.toString().toByteArray()
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                if (!success || download.httpStatusCode / 100 != 2) {
                    Log.warn { "Analytics event not sent: ${download.httpStatusCode} $error" }
                }
            }
        })
        appdataNetworking.queueDownload(download)
    }

    /** Deletes an ad container directory in the background. */
    fun deleteContainer(dir: File) {
        Thread { dir.deleteRecursively() }.start()
    }

    /** Drops the slot ad state; it comes back with the next setUsesSlotAds. */
    fun invalidate() {
        slotAdSelector?.release()
        slotAdSelector = null
    }

    fun getMraidFile(): File = File(dataDir, "mraid.js").also { it.parentFile?.mkdirs() }

    fun getUserToken(listener: TokenListener) {
        listener.onToken(userToken())
    }

    /** A random token made once per install. */
    @Synchronized
    private fun userToken(): String = preferences.getString("user_token", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("user_token", it).apply() }

    /** The selector script's "richieGlobalParams": kept in preferences, with an expiry time. */
    private inner class GlobalParameters : ReadWriteKeyValueStore {
        override fun get(key: String): String? {
            val expiry = preferences.getLong("param_expiry_$key", 0)
            if (expiry != 0L && expiry < System.currentTimeMillis()) return null
            return preferences.getString("param_$key", null)
        }

        override fun set(key: String, value: String?, maxAge: Int) {
            preferences.edit().putString("param_$key", value)
                .putLong("param_expiry_$key", System.currentTimeMillis() + maxAge * 1000L).apply()
        }

        override fun set(key: String, value: String?) {
            preferences.edit().putString("param_$key", value).remove("param_expiry_$key").apply()
        }
    }

    /** The ads SDK's own networking: downloads made and run by one URLDownloadQueue. */
    private class AppdataNetworking(private val queue: URLDownloadQueue) :
        IAppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory

    companion object {
        fun create(application: Application, appId: String, isAdInventoryAnalyticsEnabled: Boolean): AdManager =
            create(
                application,
                appId,
                StorageOption.INTERNAL,
                AppdataNetworking(URLDownloadQueue("fi.selbenix.ads.appdata", application)),
                isAdInventoryAnalyticsEnabled,
            )

        @JvmStatic
        fun create(
            application: Application,
            appId: String,
            storageOption: StorageOption,
            appdataNetworking: IAppdataNetworking,
            isAdInventoryAnalyticsEnabled: Boolean,
        ): AdManager = AdManager(application, appId, storageOption, appdataNetworking, isAdInventoryAnalyticsEnabled)
    }
}
