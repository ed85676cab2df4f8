package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Observable
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks and albums with their download states. A track shared by several albums keeps its
 * metadata and download until the last album lets go of it.
 */
class TrackStore internal constructor(
    private val trackStates: TrackStates,
    private val trackMetadataStore: TrackMetadataStore,
    private val coverImageStore: CoverImageStore,
    private val offlineTrackManager: OfflineTrackManager,
) {
    private val tracks = ConcurrentHashMap<Guid, Track>()
    private val albums = ConcurrentHashMap<Guid, Album>()

    val trackStateChanged: Observable<Guid> = trackStates.changed

    /**
     * Reads the stored metadata; runs on the file system executor.
     */
    fun load() {
        trackMetadataStore.loadTracks().forEach { tracks[it.guid] = it }
        trackMetadataStore.loadAlbums().forEach { albums[it.guid] = it }
    }

    fun allAlbums(): List<Album> = albums.values.toList()

    fun track(guid: Guid): Track? = tracks[guid]

    fun state(guid: Guid): TrackState = trackStates.state(guid)

    fun setAlbum(album: Album): Album? {
        albums[album.guid] = album
        trackMetadataStore.saveAlbum(album)
        return album
    }

    /**
     * A track already stored for other albums keeps them next to the ones given.
     */
    fun setTracks(tracks: List<Track>): List<Track> = tracks.map { track ->
        val existing = this.tracks[track.guid]
        val merged = if (existing != null) track.copy(albumGuids = existing.albumGuids + track.albumGuids) else track
        this.tracks[merged.guid] = merged
        trackMetadataStore.saveTrack(merged)
        merged
    }

    /**
     * Lets the album go of the given tracks; tracks no album holds any more are deleted with their
     * downloads.
     */
    fun delete(albumGuid: Guid, trackGuids: List<Guid>) {
        val unused = mutableListOf<Guid>()
        trackGuids.forEach { guid ->
            val track = tracks[guid] ?: return@forEach
            val albumGuids = track.albumGuids - albumGuid
            if (albumGuids.isEmpty()) {
                tracks.remove(guid)
                trackMetadataStore.deleteTrack(guid)
                unused.add(guid)
            } else {
                val updated = track.copy(albumGuids = albumGuids)
                tracks[guid] = updated
                trackMetadataStore.saveTrack(updated)
            }
        }
        if (unused.isNotEmpty()) {
            offlineTrackManager.delete(unused)
        }
    }

    fun delete(albumGuid: Guid) {
        cancelAlbumDownload(albumGuid)
        val album = albums.remove(albumGuid)
        delete(albumGuid, album?.trackGuids ?: tracks.values.filter { it.albumGuids.contains(albumGuid) }.map { it.guid })
        trackMetadataStore.deleteAlbum(albumGuid)
        coverImageStore.delete(albumGuid)
    }

    /**
     * Tracks left queued by the cancelled fetches take their state from the download index again.
     */
    fun cancelAlbumDownload(albumGuid: Guid) {
        offlineTrackManager.cancelDownload(albumGuid.toString())
        albums[albumGuid]?.trackGuids?.filter { state(it) is TrackState.Queued }?.forEach { trackStates.reload(it) }
    }

    /**
     * Starts the tracks that are neither on disk nor on their way; false when there is none.
     */
    fun downloadTracks(id: String, trackGuids: List<Guid>, token: String?): Boolean {
        val toDownload = trackGuids.mapNotNull { tracks[it] }.filter {
            val state = state(it.guid)
            state is TrackState.None || state is TrackState.Failed
        }
        if (toDownload.isEmpty()) {
            return false
        }
        toDownload.forEach { trackStates.set(it.guid, TrackState.Queued) }
        offlineTrackManager.download(id, toDownload, token)
        return true
    }

    fun progress(trackGuids: List<Guid>): CurrentValueObservable<DownloadProgress> = progress(this, trackGuids)
}
