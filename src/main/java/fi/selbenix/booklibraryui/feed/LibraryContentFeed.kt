/*
 * Loads the content feed JSON from disk into an immutable snapshot. Parsing sorts the books, fills
 * in missing album and playlist lists, and indexes every album track by its guid. Any exception
 * during reading or parsing is logged and turned into a null result instead of a thrown error.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.Gson
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File

class LibraryContentFeed private constructor(
  internal val books: List<RemoteBook>,
  internal val bookLists: List<BookList>,
  internal val compositions: List<CompositionDescription>,
  internal val albums: List<RemoteBook>,
  internal val playlists: List<RemoteBook>,
  internal val albumTracks: Map<Guid, AlbumTrack>,
) {

  companion object {
    internal fun parse(
      contentFeedFile: File,
      sorting: LibraryContentFeedSorting,
    ): LibraryContentFeed? {
      return try {
        // Uses the shared Gson with an extra deserializer for recommendation requests.
        val feed = gson.fromJson(Helpers.loadStringFromDisk(contentFeedFile), Feed::class.java)

        val sorter = when (sorting) {
          LibraryContentFeedSorting.ALPHABETICAL -> RemoteBookAlphabeticalComparator
          LibraryContentFeedSorting.PUBLICATION_DATE -> RemoteBookPublicationDateComparator
        }
        // Albums and playlists may be absent from the JSON, and they become empty lists.
        val albums = feed.data.albums ?: listOf()
        val playlists = feed.data.playlists ?: listOf()

        // Only books are sorted. Book lists, compositions, albums and playlists keep their feed
        // order.
        LibraryContentFeed(
          feed.data.books.sortedWith(sorter),
          feed.data.bookLists,
          feed.data.compositions,
          albums,
          playlists,
          tracksFromAlbums(albums),
        )
      } catch (exception: Exception) {
        Log.error(exception)
        null
      }
    }

    @Suppress("NestedBlockDepth")
    private fun tracksFromAlbums(albums: List<RemoteBook>): Map<Guid, AlbumTrack> {
      val map = mutableMapOf<Guid, AlbumTrack>()

      for (album in albums) {
        album.audioItems?.let { tracks ->
          for (track in tracks) {
            // Tracks without a guid are skipped. If two albums contain the same track guid, the
            // later album overwrites the earlier entry.
            track.guid?.let { guid ->
              map[guid] = AlbumTrack(track, album.guid)
            }
          }
        }
      }

      return map
    }

    private val gson: Gson =
      GsonProvider.defaultGson.newBuilder().run {
        registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
        create()
      }
  }

  /**
   * Combines books first, then albums, then playlists, and builds the list once on first access.
   */
  val allRemoteBooks: List<RemoteBook> by lazy { books + albums + playlists }
}
