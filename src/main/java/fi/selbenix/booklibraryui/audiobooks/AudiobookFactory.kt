package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

class AudiobookFactory(
    private val trackStore: TrackStore,
    private val coverImageStore: CoverImageStore,
) {
    fun newAudiobook(guid: Guid): Audiobook = Audiobook(guid, null, null, trackStore, coverImageStore)

    /**
     * A book stored on disk, with its state loaded; runs on the file system executor. An album
     * with none of its tracks left gives null.
     */
    fun audiobookFromTracks(trackGuids: List<Track>, album: Album): Audiobook? {
        if (trackGuids.isEmpty()) {
            return null
        }
        return Audiobook(album.guid, trackGuids, album, trackStore, coverImageStore).also { it.loadState() }
    }
}
