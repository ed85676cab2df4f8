/*
 * Pairs an audio item with the guid of its album.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid

data class AlbumTrack(
    val audioItem: AudioItem,
    val albumGuid: Guid,
)
