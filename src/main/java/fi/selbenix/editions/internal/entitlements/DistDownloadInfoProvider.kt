/*
 * Gets download info for an issue and reports it to a single callback, choosing between a
 * free-issue request, a JWT request and an authorization-blob request on one shared network
 * gateway. downloadInfo picks the path. If no JWT can be obtained, the code falls back to the blob
 * path. An ENTITLEMENTS_EXPIRED response leads to one fresh credential fetch and one retry,
 * limited by a boolean that is passed down through the calls. Results arrive through Kovenant's
 * successUi and failUi handlers, and every outcome ends in callback.completion.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.tryCatch
import java.net.URL
import java.util.UUID
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class DistDownloadInfoProvider(
    url: URL,
    urlType: EditionsDownloadInfoUrlType,
    appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    iapTokenProvider: (() -> String)?,
    variants: Array<String>
) {
    /**
     * Built once from the constructor arguments. All three request kinds go through this one
     * gateway, so URL type, IAP token and variants apply to each of them.
     */
    private val downloadInfoGateway =
        DistDownloadInfoNetworkGateway(url, urlType, appdataNetworking, iapTokenProvider, variants)

    /**
     * The free flag takes precedence, so a free issue never touches the JWT or the blob even when
     * a provider exists. Paid paths start with a retry allowance of true.
     */
    fun downloadInfo(guid: String, isAvailableFree: Boolean, callback: DownloadInfoCallback) {
        if (isAvailableFree) {
            fetchDownloadInfoForFreeIssue(guid, callback)
        } else if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    private fun fetchDownloadInfoForFreeIssue(guid: String, callback: DownloadInfoCallback) {
        downloadInfoGateway
            .downloadInfoForFreeIssue(guid)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi {
                // For the free path, an error of any kind is passed straight through as its
                // exception plus the error value, with no retry.
                callback.completion(null, it.exception, it)
            }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        val uuid = tryCatch { UUID.fromString(guid) }
        jwtProvider?.provideValidJwt(uuid) { jwt, error ->
            if (jwt != null) {
                // Delegates to the overload that takes a JWT and hands on the same retry flag
                // unchanged.
                fetchDownloadInfoWithJwt(guid, jwt, callback, canTryToUpdateJwt)
            } else {
                Log.warn("No JWT", error)
                // With no JWT, the code falls back to the authorization blob with a fresh retry
                // allowance of true, whatever canTryToUpdateJwt was.
                fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        // The provider is nullable. The whole request depends on it being present.
        authorizationBlobProvider?.authorizationBlob { authorizationBlob, error ->
            if (authorizationBlob != null) {
                fetchDownloadInfoWithAuthorizationBlob(guid, authorizationBlob, callback, canTryToUpdateAuthorizationBlob)
            } else {
                Log.warn("No authorization blob", error)
                // No gateway response exists here, so the provider's own error goes out as the
                // exception, tagged with UNKNOWN.
                callback.completion(null, error, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            }
        }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        downloadInfoGateway
            .downloadInfoWithJwt(guid, jwt)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi {
                when (it) {
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        // JWT has expired. If possible, try to update the JWT once and retry
                        // the call. If anything goes wrong, return the error.
                        if (canTryToUpdateJwt) {
                            // Passing false means a second ENTITLEMENTS_EXPIRED ends at the else
                            // branch and does not loop. For example: expired, then a new JWT is
                            // fetched, then expired again, and the callback receives the error.
                            fetchDownloadInfoWithJwt(guid, callback, false)
                        } else {
                            callback.completion(null, it.exception, it)
                        }
                    }
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                        // JWT was somehow invalid. Not much we can do here.
                        callback.completion(null, it.exception, it)
                    }
                    DistDownloadInfoNetworkGateway.Error.NETWORK -> {
                        // Network is not available. Requesting another JWT won't help
                        callback.completion(null, it.exception, it)
                    }
                    DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> {
                        // if this call fails with NO_ENTITLEMENTS JWT doesn't contain entitlements
                        jwtProvider?.jwtDoesNotProvideEntitlements(UUID.fromString(guid))
                        callback.completion(null, it.exception, it)
                    }
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, it.exception, it)
                    }
                    else -> Unit
                }
            }
    }

    /**
     * Blob counterpart of the JWT request. Unlike the JWT path, it has no fallback, and nothing is
     * notified on NO_ENTITLEMENTS.
     */
    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        blob: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        downloadInfoGateway
            .downloadInfoWithAuthorizationBlob(guid, blob)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi {
                when (it) {
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        if (canTryToUpdateAuthorizationBlob) {
                            // Fetches a new blob from the provider and retries once. The false
                            // flag makes a repeated expiry report the error.
                            fetchDownloadInfoWithAuthorizationBlob(guid, callback, false)
                        } else {
                            callback.completion(null, it.exception, it)
                        }
                    }
                    // Every other listed error is reported at once. Requesting another blob is not
                    // attempted for these.
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                    DistDownloadInfoNetworkGateway.Error.NETWORK,
                    DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS,
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, it.exception, it)
                    }
                    else -> Unit
                }
            }
    }
}
