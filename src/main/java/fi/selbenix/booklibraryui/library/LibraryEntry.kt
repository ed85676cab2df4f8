package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid

/**
 * An item shown in the library lists: a book, an album or a playlist.
 */
interface LibraryEntry {
    val guid: Guid
    val title: String
    val authorOrArtist: String
    val kind: MediaKind
    val hasAudio: Boolean
    val hasAudiobook: Boolean
    val hasEpub: Boolean
    val hasEdition: Boolean
    val isMusic: Boolean
    val isPodcast: Boolean
}
