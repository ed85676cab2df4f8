package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import java.net.URL
import java.net.URLEncoder

/**
 * The playlist endpoints under one prefix: the prefix lists and creates playlists, prefix/guid
 * edits and deletes one.
 */
internal class UrlFactory(private var prefixUrl: URL) {
    fun updatePrefixUrl(prefixUrl: URL) {
        this.prefixUrl = prefixUrl
    }

    val allPlaylistsUrl: URL
        get() = prefixUrl

    val createPlaylistUrl: URL
        get() = prefixUrl

    fun playlistUrl(guid: Guid): URL =
        URL(prefixUrl.toString().trimEnd('/') + "/" + URLEncoder.encode(guid.toString(), "UTF-8"))
}
