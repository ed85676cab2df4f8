/*
 * Builds the download-info URL for an issue, adds the chosen credential header and an optional
 * X-IAP-Token, and queues the request on IAppdataNetworking. The completion is turned into a
 * Kovenant promise. The three public methods differ only in the header map they pass to request.
 * Success needs status 200 and a body DistDownloadInfo.fromJson accepts; any other outcome rejects
 * with an Error.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the download info of one issue. EDITIONS urls take the guid as a path part
 * (`<url>/<guid>`), DIST urls as a parameter (`<url>?issue=<guid>`); both get the device's
 * variants in order as `variants=a,b`. A JWT goes as a Bearer token, an authorization blob in
 * X-Authorization-Blob; free issues send neither.
 * Status 401 means the credential has expired, 403 that it gives no access to the issue, 400 that
 * it is invalid.
 */
internal class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String)?,
    private val variants: Array<String>,
) {
    enum class Error {
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        NETWORK,
        NO_ENTITLEMENTS,
        UNKNOWN;

        /**
         * Wraps the error name into an exception, for example "Download info request failed:
         * NETWORK".
         */
        val exception: Exception
            get() = Exception("Download info request failed: $name")
    }

    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> = request(guid, emptyMap())

    fun downloadInfoWithJwt(guid: String, jwt: String): Promise<DistDownloadInfo, Error> =
        request(guid, mapOf("Authorization" to "Bearer $jwt"))

    fun downloadInfoWithAuthorizationBlob(guid: String, blob: String): Promise<DistDownloadInfo, Error> =
        request(guid, mapOf("X-Authorization-Blob" to blob))

    private fun requestUrl(guid: String): URL {
        // Variants are joined before encoding, so the comma is escaped too: ["a","b"] gives
        // variants=a%2Cb.
        val variantsParameter = "variants=" + URLEncoder.encode(variants.joinToString(","), "UTF-8")
        val base = url.toString()
        return when (urlType) {
            // A trailing slash is dropped first, so a base ending in /dl/ or /dl both give
            // .../dl/<guid>?variants=....
            EditionsDownloadInfoUrlType.EDITIONS -> URL("${base.removeSuffix("/")}/$guid?$variantsParameter")
            // A base that already has a query gets & instead of ?: a base ending ?x=1 becomes
            // ?x=1&issue=<guid>&variants=....
            EditionsDownloadInfoUrlType.DIST ->
                URL(base + (if (base.contains("?")) "&" else "?") + "issue=$guid&$variantsParameter")
        }
    }

    private fun request(guid: String, headers: Map<String, String>): Promise<DistDownloadInfo, Error> {
        val result = deferred<DistDownloadInfo, Error>()
        val download = appdataNetworking.downloadToMemory(requestUrl(guid))
        // Headers are set before queueDownload, which runs last so the listener and headers are in
        // place before the request can finish.
        headers.forEach { (name, value) -> download.setRequestHeader(name, value) }
        // The IAP token is read on every request and is sent next to any credential, free issues
        // included.
        iapTokenProvider?.invoke()?.let { download.setRequestHeader("X-IAP-Token", it) }
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // A status of 0 or less means no HTTP response came back, which is reported as
                // NETWORK. A failed request that still has a status goes through the status
                // mapping below.
                if (!success && download.httpStatusCode <= 0) {
                    Log.warn { "Download info for $guid failed: $e" }
                    result.reject(Error.NETWORK)
                    return
                }
                when (download.httpStatusCode) {
                    200 -> {
                        val info = try {
                            // A null body is parsed as "", which throws. Like a body that fromJson
                            // rejects, it ends as UNKNOWN.
                            DistDownloadInfo.fromJson(JSONObject(download.responseAsUTF8String ?: ""))
                        } catch (e: Exception) {
                            Log.warn(e)
                            null
                        }
                        if (info != null) result.resolve(info) else result.reject(Error.UNKNOWN)
                    }
                    400 -> result.reject(Error.ENTITLEMENTS_INVALID)
                    401 -> result.reject(Error.ENTITLEMENTS_EXPIRED)
                    403 -> result.reject(Error.NO_ENTITLEMENTS)
                    else -> result.reject(Error.UNKNOWN)
                }
            }
        }
        appdataNetworking.queueDownload(download)
        return result.promise
    }
}
