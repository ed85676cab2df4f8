package fi.selbenix.booklibraryui.download

import android.net.Uri
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.net.URL

/**
 * The download info of a guid lies under the prefix of its kind, beside its metadata:
 * a prefix ending in "/books" gives ".../books/download/<guid>.json". Albums and playlists fall
 * back to the book prefix, as for metadata.
 */
internal fun downloadInfoUrl(guid: Guid, kind: MediaKind, bookPrefixUrl: URL?, albumPrefixUrl: URL?, playlistPrefixUrl: URL?): URL? {
    val prefix = when (kind) {
        MediaKind.BOOK -> bookPrefixUrl
        MediaKind.ALBUM -> albumPrefixUrl ?: bookPrefixUrl
        MediaKind.PLAYLIST -> playlistPrefixUrl ?: bookPrefixUrl
    } ?: return null
    val uri = Uri.parse(prefix.toString()).buildUpon()
        .appendPath("download")
        .appendPath("$guid.json")
        .build()
    return URL(uri.toString())
}
