/*
 * Wraps an HTTP DRM callback so that license requests match the asset service's format.
 * Provisioning is passed through unchanged. Key requests become a JSON body holding the base64
 * request data, asset id and key id, plus an optional bearer token, and go to the request's
 * license URL. The response's License field is base64-decoded and returned as the key response.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.util.Base64
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import fi.selbenix.common.Log
import org.json.JSONObject
import java.util.UUID
import kotlin.text.Charsets

// Key requests of this type are answered with an empty response.
private const val REQUEST_TYPE_RELEASE = 2

internal class MediaAssetServiceDrmCallback(
    private val audioAsset: AudioAsset?,
    private val token: String?,
    private val httpMediaDrmCallback: HttpMediaDrmCallback,
) : MediaDrmCallback {

    override fun executeProvisionRequest(
        uuid: UUID,
        request: ExoMediaDrm.ProvisionRequest,
    ): ByteArray =
        httpMediaDrmCallback.executeProvisionRequest(uuid, request)

    @Throws(MediaDrmCallbackException::class)
    override fun executeKeyRequest(
        uuid: UUID,
        request: ExoMediaDrm.KeyRequest,
    ): ByteArray {
        // Without an asset, no network call is made and ExoPlayer receives an empty key response.
        val audioAsset = audioAsset ?: run {
            Log.error { "No audio asset set" }
            return ByteArray(0)
        }
        // This check runs after the asset check, so a release request with no asset still logs an
        // error.
        if (request.requestType == REQUEST_TYPE_RELEASE) {
            return ByteArray(0)
        }
        val payload = JSONObject().apply {
            put(
                "Payload",
                Base64.encode(request.data, Base64.DEFAULT)
                    .toString(charset = Charsets.UTF_8),
            )
            put("AccessDomain", "fi.selbenix.audiobooks")
            put("AssetID", audioAsset.assetId.toString())
            put("KeyID", audioAsset.audioKeyId)
        }.toString()
        // The header stays set on the shared HTTP callback for later requests. With a null token,
        // no header is set here.
        token?.let { token ->
            httpMediaDrmCallback.setKeyRequestProperty("Authorization", "Bearer $token")
        }

        val newRequest = ExoMediaDrm.KeyRequest(
            payload.toByteArray(Charsets.UTF_8),
            request.licenseServerUrl,
        )
        // HTTP failures surface as MediaDrmCallbackException. A body that is not JSON, or that
        // lacks a License string, throws JSONException from org.json.
        val response = httpMediaDrmCallback.executeKeyRequest(uuid, newRequest)
            .toString(charset = Charsets.UTF_8)
        return Base64.decode(
            JSONObject(response).getString("License"),
            Base64.DEFAULT,
        )
    }
}
