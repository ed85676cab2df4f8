package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * The download info of one book, album or playlist: where its content is and how to open it.
 */
data class DownloadInfo(
    @SerializedName("url")
    val url: URL?,
    @SerializedName("version")
    val version: Int,
    @SerializedName("key")
    val key: String?,
    @SerializedName("iv")
    val iv: String?,
    @SerializedName("title")
    val title: String,
    @SerializedName("author")
    val author: String?,
    @SerializedName("artist")
    val artist: String?,
    @SerializedName("audio_cover_url")
    val audioCoverUrl: URL?,
    @SerializedName("kind")
    override val kindString: String?,
    @SerializedName("audio")
    override val audio: AudioItems?,
) : AudioInfo
