package fi.selbenix.booklibraryui.feed

/**
 * The kind of a feed item. Ordinals are stored in fragment arguments, so the order is kept.
 */
enum class MediaKind {
    BOOK,
    ALBUM,
    PLAYLIST,
    ;

    companion object {
        /**
         * Maps the feed's "kind" string; a missing or unknown kind is a book.
         */
        fun fromString(kind: String?): MediaKind = when (kind) {
            "album" -> ALBUM
            "playlist" -> PLAYLIST
            else -> BOOK
        }
    }
}
