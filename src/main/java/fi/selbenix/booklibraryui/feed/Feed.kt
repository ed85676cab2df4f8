/*
 * Models the parsed content feed: Feed wraps one Data object, which holds the books, book lists
 * and compositions, plus optional albums and playlists.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

/**
 * The root of the content feed JSON.
 */
internal data class Feed(
    @SerializedName("data")
    val data: Data,
) {
    /**
     * albums and playlists are nullable, so callers must handle a feed that leaves them out; the
     * other lists are declared non-null.
     */
    data class Data(
        @SerializedName("books")
        val books: List<RemoteBook>,
        @SerializedName("book_lists")
        val bookLists: List<BookList>,
        @SerializedName("compositions")
        val compositions: List<CompositionDescription>,
        @SerializedName("albums")
        val albums: List<RemoteBook>?,
        @SerializedName("playlists")
        val playlists: List<RemoteBook>?,
    )
}
