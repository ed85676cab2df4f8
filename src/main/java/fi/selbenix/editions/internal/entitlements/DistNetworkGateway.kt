/*
 * Resolves a credential, then sends one request to the authenticate URL and settles a Kovenant
 * promise with Success or Failure. With a JwtProvider, the JWT lookup runs first and the request
 * starts on the main-thread executor from its callback. Without one, the request starts at once on
 * the calling thread. A 200 body is parsed on the background executor, which is where Success or a
 * PARSE failure is settled. Purchase details turn the request into a JSON POST.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.util.concurrent.Executor

/**
 * Fetches the user's authorization and entitlements from the "authenticate" URL. The credential
 * is the JWT when a JwtProvider is given, else the HTTP authorization; with neither the request is
 * anonymous. Status 401 means expired, 403 no entitlements, 400 invalid.
 */
internal class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val url: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) {
    enum class Error {
        ENTITLEMENTS_INVALID,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        NETWORK,
        PARSE,
        UNKNOWN;

        /**
         * Wraps the error name into an exception, for example "Entitlements request failed:
         * PARSE".
         */
        val exception: Exception
            get() = Exception("Entitlements request failed: $name")
    }

    /**
     * responseString is the raw body the parsed response came from.
     */
    data class Success(
        val response: DistAuthorizationResponse,
        val responseString: String,
        val didTryAuthentication: Boolean,
    )

    /**
     * didTryAuthentication is true only when a non-empty Authorization header was sent.
     */
    data class Failure(
        val error: Error,
        val didTryAuthentication: Boolean,
    )

    fun entitlements(purchaseDetails: String?): Promise<Success, Failure> {
        val result = deferred<Success, Failure>()
        val provider = jwtProvider
        if (provider != null) {
            // The JWT error is ignored. A null JWT falls back to the HTTP authorization, and if
            // that is null or empty the request goes out anonymous.
            provider.provideValidJwt(null) { jwt, _ ->
                mainThreadExecutor.execute {
                    // Moving to the main-thread executor builds the request there, whatever thread
                    // the JwtProvider calls back on.
                    request(jwt?.let { "Bearer $it" } ?: httpAuthorizationProvider(), purchaseDetails, result)
                }
            }
        } else {
            request(httpAuthorizationProvider(), purchaseDetails, result)
        }
        return result.promise
    }

    private fun request(
        authorization: String?,
        purchaseDetails: String?,
        result: nl.komponents.kovenant.Deferred<Success, Failure>,
    ) {
        // Null and "" both count as no credential, so no Authorization header is set and the
        // result reports didTryAuthentication false.
        val didTryAuthentication = !authorization.isNullOrEmpty()
        val download = appdataNetworking.downloadToMemory(url)
        if (didTryAuthentication) {
            download.setRequestHeader("Authorization", authorization)
        }
        // The Maggio token is sent whenever it is non-empty, independent of the Authorization
        // header.
        maggioTokenProvider()?.takeIf { it.isNotEmpty() }?.let { download.setRequestHeader("X-Maggio-Token", it) }
        // Any non-null purchaseDetails, even an empty one, switches to POST with the string as a
        // UTF-8 JSON body. Null leaves the method untouched.
        if (purchaseDetails != null) {
            download.requestMethod = URLDownload.RequestMethod.POST
            download.uploadContentType = "application/json"
            download.bytesToUpload = purchaseDetails.toByteArray(Charsets.UTF_8)
        }
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // A status of 0 or less means no HTTP response. A failed request that has a status
                // is mapped by its code below.
                if (!success && download.httpStatusCode <= 0) {
                    result.reject(Failure(Error.NETWORK, didTryAuthentication))
                    return
                }
                when (download.httpStatusCode) {
                    // A null body becomes "", which parseResponse rejects as blank, so the result
                    // is a PARSE failure.
                    200 -> backgroundExecutor.execute {
                        val body = download.responseAsUTF8String ?: ""
                        val response = DistAuthorizationResponseParser.parseResponse(body)
                        if (response != null) {
                            result.resolve(Success(response, body, didTryAuthentication))
                        } else {
                            result.reject(Failure(Error.PARSE, didTryAuthentication))
                        }
                    }
                    400 -> result.reject(Failure(Error.ENTITLEMENTS_INVALID, didTryAuthentication))
                    401 -> result.reject(Failure(Error.ENTITLEMENTS_EXPIRED, didTryAuthentication))
                    403 -> result.reject(Failure(Error.NO_ENTITLEMENTS, didTryAuthentication))
                    else -> result.reject(Failure(Error.UNKNOWN, didTryAuthentication))
                }
            }
        }
        appdataNetworking.queueDownload(download)
    }
}
