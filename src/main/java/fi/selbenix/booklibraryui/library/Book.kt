package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid

/**
 * The book handed to the host app when it is opened or its details are shown.
 * memberships are the names of the book lists the book is on.
 */
data class Book(
    val guid: Guid,
    val memberships: List<String>,
    val title: String,
    val authorOrArtist: String,
    val isFreelyAvailable: Boolean,
    val isPodcast: Boolean,
    val kind: MediaKind,
)
