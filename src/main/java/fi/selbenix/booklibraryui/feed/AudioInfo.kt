package fi.selbenix.booklibraryui.feed

/**
 * What a feed item, its download info and its metadata tell about the item's audio.
 */
interface AudioInfo {
    val kindString: String?
    val audio: AudioItems?

    val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    /**
     * Albums and playlists are music; books (audiobooks among them) are not.
     */
    val isMusic: Boolean
        get() = kind != MediaKind.BOOK

    val audioItems: List<AudioItem>?
        get() = audio?.items
}
