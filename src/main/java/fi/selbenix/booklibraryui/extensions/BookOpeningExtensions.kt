/*
 * Adapts the callback-based onWillOpenBook into an RxJava Single, so a playlist goes through the
 * same opening-policy step as a book. The playlist is presented as a Book with no memberships, an
 * empty author and PLAYLIST kind.
 */
package fi.selbenix.booklibraryui.extensions

import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import io.reactivex.Single

fun BookOpening.onWillOpenPlaylist(
  playlist: PlaylistResponse,
  currentPolicy: BookOpeningPolicy,
): Single<BookOpeningPolicy> {
  // The Single succeeds with whatever policy the callback delivers, and it stays pending if the
  // callback is never called.
  return Single.create { emitter ->
    onWillOpenBook(
      book =
        Book(
          guid = playlist.guid,
          memberships = listOf(),
          title = playlist.title,
          authorOrArtist = "",
          isFreelyAvailable = false,
          isPodcast = false,
          kind = MediaKind.PLAYLIST,
        ),
      currentPolicy = currentPolicy,
    ) { bookOpeningPolicy ->
      emitter.onSuccess(bookOpeningPolicy)
    }
  }
}
