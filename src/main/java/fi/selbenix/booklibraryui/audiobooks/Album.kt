/*
 * Describes one audiobook or music album, with its tracks as a list of guids.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

data class Album(
    val guid: Guid,
    val artist: String,
    val title: String,
    val kind: Kind,
    val coverImageUrl: URL?,
    val archiveVersion: Int,
    val trackGuids: List<Guid>,
)
