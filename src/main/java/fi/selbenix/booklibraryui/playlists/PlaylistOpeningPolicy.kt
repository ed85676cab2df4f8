/*
 * Result of opening a playlist: success, a plain failure, or a failure carrying the
 * BookOpeningPolicy that applied.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.BookOpeningPolicy

sealed class PlaylistOpeningPolicy {
    object Success : PlaylistOpeningPolicy()

    object OpeningFailure : PlaylistOpeningPolicy()

    data class PolicyFailure(val policy: BookOpeningPolicy) : PlaylistOpeningPolicy()
}
