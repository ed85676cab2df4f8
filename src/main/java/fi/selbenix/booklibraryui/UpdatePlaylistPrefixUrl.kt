/*
 * Passes the stored URL to the playlist store's updatePrefixUrl when the Optional holds a store.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Optional
import java.net.URL

internal class UpdatePlaylistPrefixUrl(private val url: URL) : (Optional<PlaylistStore>) -> Unit {
    override fun invoke(it: Optional<PlaylistStore>) {
        it.value?.updatePrefixUrl(url)
    }
}
