/*
 * Keeps server playlists in step with locally stored audiobooks, and opens, inspects and downloads
 * them. Every sync operation chains off the library's loading-completed Single, so lookups by guid
 * run only after the library has loaded. Verification sorts incoming playlists into create, edit
 * and delete sets by comparing track guid lists, then runs all three together with Single.zip.
 * Creating and editing both fetch metadata for the distinct track ids, rebuild it in playlist
 * order, and write it into an audiobook flagged as music. Opening reuses a running player for the
 * same guid; otherwise it passes a network-based policy to the optional opening hook, and allows
 * opening when no hook is set.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context

import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.extensions.onWillOpenPlaylist
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.NetworkStateProvider
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The bookOpening hook is optional; when it is null, the policy check in bookOpening() always
 * allows opening.
 */
internal class PlaylistsAudiobooksGateway(
    private val audiobookLibrary: AudiobookLibrary,
    private val trackMetadataNetworking: TrackMetadataNetworking,
    private val coverInfoProvider: CoverInfoProvider,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpening: BookOpening?,
    private val networkStateProvider: NetworkStateProvider
) {

    /**
     * Shared gate whose emitted value is ignored: each sync method maps or flatMaps from it, so
     * its work waits until the library reports that loading has completed.
     */
    private val audiobooksLoaded = audiobookLibrary.audiobookLoadingCompleted

    /**
     * No on-disk list is passed, so playlistsOnDisk defaults to empty and this call only creates
     * and edits, never deletes.
     */
    fun verifyLocalPlaylists(playlists: Map<Guid, PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap { verifyPlaylists(playlists.values.toList()) }.map { Unit }

    // Creates missing playlists, updates those whose tracks changed and deletes the ones only found on disk.
    fun verifyPlaylists(playlists: List<PlaylistResponse>, playlistsOnDisk: List<PlaylistResponse> = emptyList()): Single<Unit> =
        audiobooksLoaded.flatMap {
            val playlistsGuids = playlists.map { it.guid }
            val playlistsOnDiskGuids = playlistsOnDisk.map { it.guid }
            // These are the guids that exist on disk but not in the incoming list. For example,
            // incoming [A, B] and on disk [B, C] gives [C] to delete.
            val deletePlaylistsGuids = playlistsOnDiskGuids.filterNot { playlistsGuids.contains(it) }
            val createPlaylists = arrayListOf<PlaylistResponse>()
            val editPlaylists = arrayListOf<Pair<PlaylistResponse, Audiobook>>()

            playlists.forEach { playlist ->
                val audiobook = audiobookLibrary.audiobook(playlist.guid)
                if (audiobook != null) {
                    val audiobookTracks = audiobook.tracks.map { it.guid }
                    // List equality depends on order, so a reordered playlist also counts as
                    // changed. For example, [t1, t2] against [t2, t1] triggers an edit.
                    if (audiobookTracks != playlist.tracks) {
                        editPlaylists.add(playlist to audiobook)
                    }
                } else {
                    // With no local audiobook for this guid, the playlist is built from scratch.
                    createPlaylists.add(playlist)
                }
            }

            // The three branches run concurrently. If any one fails, the combined Single fails.
            // Each helper returns Single.just(Unit) for an empty input instead of zipping an empty
            // list.
            Single.zip(
                createPlaylists(createPlaylists),
                editPlaylists(editPlaylists),
                deletePlaylists(deletePlaylistsGuids)
            ) { _, _, _ -> Unit }
        }

    /**
     * Only distinct ids are fetched, but the metadata is rebuilt from playlist.tracks. For
     * example, tracks [a, b, a] fetch [a, b] and still yield three items.
     */
    fun createPlaylist(playlist: PlaylistResponse): Single<Audiobook> =
        audiobooksLoaded.map { playlist.tracks.distinct() }
            .flatMap { trackMetadataNetworking.trackMetadata(it) }
            .map { playlistItemMetadataFromAudioItems(playlist, it) }
            .map { itemMetadata ->
                audiobookLibrary.createAudiobook(playlist.guid)?.let {
                    // Both a null audiobook from createAudiobook and a false result from
                    // createMetadata turn into an error Single with the same message.
                    val created = it.createMetadata(
                        items = itemMetadata,
                        version = playlist.revision,
                        title = playlist.title,
                        author = playlist.authorOrArtist.orEmpty(),
                        coverUrl = coverInfoProvider.coverInfoForLibraryEntry(playlist).url,
                        isMusic = true
                    )
                    if (created) {
                        it
                    } else {
                        throw Exception("Could not create audiobook for playlist")
                    }
                } ?: throw Exception("Could not create audiobook for playlist")
            }

    /**
     * Falls back to creating the playlist when no local audiobook exists. The returned audiobook
     * is discarded by mapping to Unit.
     */
    fun editPlaylist(playlist: PlaylistResponse): Single<Unit> =
        audiobooksLoaded.flatMap { audiobookLibrary.audiobook(playlist.guid)?.let { editPlaylist(playlist, it) } ?: createPlaylist(playlist) }.map { Unit }

    fun deletePlaylist(playlistId: Guid): Single<Unit> =
        audiobooksLoaded.map { audiobookLibrary.deleteAudiobook(playlistId) }

    fun deletePlaylists(playlistIds: List<Guid>): Single<Unit> =
        when {
            playlistIds.isNotEmpty() -> Single.zip(playlistIds.map { deletePlaylist(it) }) { }
            else -> Single.just(Unit)
        }

    /**
     * Returns OpeningFailure when there is no audiobook or no player intent. The last-access date
     * is recorded before any policy check, even if opening is later denied.
     */
    fun openPlaylist(
        context: Context,
        playlist: PlaylistResponse,
        playIfNotPlaying: Boolean,
        position: Position?
    ): Single<PlaylistOpeningPolicy> = audiobookLibrary.audiobook(playlist.guid)?.let { audiobook ->
        audiobook.intentForPlayerActivity(context, position)?.let { intent ->
            lastAccessedStore.setLastAccessDate(playlist.guid)

            // When a player for this guid already exists, the activity starts right away without
            // consulting the opening policy.
            existingPlayer(playlist.guid)?.takeIf { it.guid == playlist.guid }?.let { player ->
                when (position) {
                    // With no position, a playing player is left as it is; a paused one starts
                    // only if playIfNotPlaying is true. Any given position is always played from
                    // directly.
                    null -> when {
                        player.isPlaying -> {}
                        playIfNotPlaying -> player.togglePlay()
                        else -> {}
                    }
                    else -> player.playAtPosition(position)
                }
                context.startActivity(intent)
                return Single.just(PlaylistOpeningPolicy.Success)
            } ?: run {
                // The activity starts only when the policy Single resolves to ALLOW, at
                // subscription time. Any other policy is wrapped in PolicyFailure, and no activity
                // starts.
                return bookOpening(playlist).map {
                    when (it) {
                        BookOpeningPolicy.ALLOW -> {
                            context.startActivity(intent)
                            PlaylistOpeningPolicy.Success
                        }
                        else -> PlaylistOpeningPolicy.PolicyFailure(it)
                    }
                }
            }
        } ?: Single.just(PlaylistOpeningPolicy.OpeningFailure)
    } ?: Single.just(PlaylistOpeningPolicy.OpeningFailure)

    /**
     * Yields null both for an unknown guid and for an audiobook that has no player.
     */
    fun existingPlayer(playlistId: Guid): AudiobookPlayer? =
        audiobookLibrary.audiobook(playlistId)?.let {
            if (audiobookLibrary.hasAudiobookPlayer(it)) {
                audiobookLibrary.audiobookPlayer(it)
            } else {
                null
            }
        }

    /**
     * Null when no audiobook exists for the guid.
     */
    fun downloadState(playlistId: Guid): PlaylistDownloadState? =
        audiobookLibrary.audiobook(playlistId)?.let { PlaylistDownloadState(it.diskState, it.loadingState) }

    fun audiobookEvents(playlistId: Guid): Observable<Audiobook.Event>? =
        audiobookLibrary.audiobook(playlistId)?.events

    /**
     * For a partially downloaded book this acts as a toggle. With no loading state it continues
     * the download; while loading it stops, passing false to stopLoading.
     */
    fun download(playlistId: Guid, token: String?): DownloadStartResult =
        audiobookLibrary.audiobook(playlistId)?.let { audiobook ->
            when (audiobook.diskState) {
                Audiobook.DiskState.CREATED,
                Audiobook.DiskState.UNDOWNLOADED -> {
                    audiobook.startDownload(token)
                    DownloadStartResult.Started
                }
                Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                    if (audiobook.loadingState == null) {
                        audiobook.continueDownload(token)
                        DownloadStartResult.Started
                    } else {
                        audiobook.stopLoading(false)
                        DownloadStartResult.Stopped
                    }
                }
                // A fully downloaded book is not touched.
                Audiobook.DiskState.DOWNLOADED -> DownloadStartResult.Downloaded
            }
        } ?: DownloadStartResult.AudiobookNotFoundError

    /**
     * Every playlist is created concurrently, and one failure fails the whole batch.
     */
    private fun createPlaylists(playlists: List<PlaylistResponse>): Single<Unit> =
        audiobooksLoaded.flatMap {
            when {
                playlists.isNotEmpty() -> Single.zip(playlists.map { createPlaylist(it) }) { }
                else -> Single.just(Unit)
            }
        }

    private fun editPlaylists(playlistAudiobookPairs: List<Pair<PlaylistResponse, Audiobook>>): Single<Unit> =
        audiobooksLoaded.flatMap {
            when {
                playlistAudiobookPairs.isNotEmpty() -> Single.zip(playlistAudiobookPairs.map { editPlaylist(it.first, it.second) }) { }
                else -> Single.just(Unit)
            }
        }

    /**
     * Updates the given audiobook in place. A false result from updateMetadata becomes an error
     * Single.
     */
    private fun editPlaylist(playlist: PlaylistResponse, audiobook: Audiobook): Single<Unit> =
        audiobooksLoaded.map { playlist.tracks.distinct() }
            .flatMap { trackMetadataNetworking.trackMetadata(it) }
            .map { playlistItemMetadataFromAudioItems(playlist, it) }
            .map { itemMetadata ->
                val updated = audiobook.updateMetadata(
                    items = itemMetadata,
                    version = playlist.revision,
                    title = playlist.title,
                    author = playlist.authorOrArtist.orEmpty(),
                    coverUrl = coverInfoProvider.coverInfoForLibraryEntry(playlist).url,
                    isMusic = true
                )
                if (updated) {
                    Unit
                } else {
                    throw Exception("Could not update audiobook for playlist")
                }
            }
            .map { Unit }

    /**
     * Output follows playlist.tracks order, duplicates included. first throws if no fetched item
     * matches an id, and !! throws if an item has no audioAsset; either failure fails the
     * enclosing Single.
     */
    private fun playlistItemMetadataFromAudioItems(playlist: PlaylistResponse, audioItems: List<AudioItem>): List<ItemMetadata> =
        playlist.tracks.map { id ->
            val item = audioItems.first { a -> a.guid == id }
            ItemMetadata(
                title = item.title,
                artist = item.artist,
                guid = item.guid,
                coverImageUrl = coverInfoProvider.coverInfoForTrack(id).url,
                audioAsset = item.audioAsset!!
            )
        }

    private fun bookOpening(playlist: PlaylistResponse): Single<BookOpeningPolicy> {
        // Connectivity sets the default: ALLOW when online, or a NETWORK_ERROR denial when
        // offline.
        val policy = if (networkStateProvider.isInternetConnectionAvailable) BookOpeningPolicy.ALLOW else BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR)
        // The hook's onWillOpenPlaylist receives this default and supplies the final policy.
        // Without a hook, opening is allowed whatever the network state.
        return bookOpening?.onWillOpenPlaylist(playlist, policy) ?: Single.just(BookOpeningPolicy.ALLOW)
    }
}
