/*
 * Builds single-session ExoPlayer DRM session managers whose key requests pass through
 * MediaAssetServiceDrmCallback, wrapped around an HTTP callback to the configured license URL. The
 * provider form reads the audio asset from each media item's tag. When a key set id is given, the
 * manager plays with those stored offline keys.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.upstream.HttpDataSource

internal class DrmSessionManagerFactory(
    private val externalUrlProvider: ExternalUrlProvider,
    private val httpDataSourceFactory: HttpDataSource.Factory,
) {
    /**
     * ExoPlayer calls this lambda for each media item. Items whose tag is not an AudioAsset give a
     * null asset, and key requests for them then return empty responses.
     */
    fun drmSessionManagerProvider(
        token: String?,
        keySetId: ByteArray?,
    ) = DrmSessionManagerProvider { mediaItem ->
        drmSessionManager(mediaItem.audioAsset, token, keySetId)
    }

    fun drmSessionManager(
        audioAsset: AudioAsset?,
        token: String?,
        keySetId: ByteArray?,
    ): DrmSessionManager =
        DefaultDrmSessionManager.Builder().apply {
            setMultiSession(false)
        }.build(
            MediaAssetServiceDrmCallback(
                audioAsset,
                token,
                HttpMediaDrmCallback(
                    externalUrlProvider.licenseUrl?.toString(),
                    httpDataSourceFactory,
                ),
            )
        ).also {
            // MODE_PLAYBACK with an offline key set id makes the manager restore those stored keys
            // rather than fetch a new license.
            keySetId?.let { offlineKeySetId ->
                it.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineKeySetId)
            }
        }
}
