package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.net.URL

/**
 * The playable file of one track as the feed describes it. url answers the protected URL of the
 * audio; assetId and audioKeyId name the DRM asset when hasDrm is set.
 */
data class AudioAsset(
    @SerializedName("url")
    val url: URL,
    @SerializedName("has_drm")
    val hasDrm: Boolean = false,
    @SerializedName("asset_id")
    val assetId: String? = null,
    @SerializedName("audio_key_id")
    val audioKeyId: String? = null,
    @SerializedName("byte_length")
    val byteLength: Long = 0,
    @SerializedName("duration")
    val duration: Int = 0,
) : Serializable
