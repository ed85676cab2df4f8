/*
 * Builds the Book value used to open a library entry, either from an entry in hand or by looking
 * one up by guid. It also resolves a named book list into its library entries.
 */
package fi.selbenix.booklibraryui.extensions

import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid

fun BookLibrary.bookForOpening(libraryEntry: BookLibraryEntry): Book {
  return Book(
    guid = libraryEntry.guid,
    memberships = bookListMemberships(libraryEntry),
    title = libraryEntry.remoteBook.title,
    authorOrArtist = libraryEntry.remoteBook.authorOrArtist.orEmpty(),
    isFreelyAvailable = libraryEntry.remoteBook.isFreelyAvailable,
    isPodcast = libraryEntry.remoteBook.extraMetadata?.isPodcast ?: false,
    kind = libraryEntry.kind,
  )
}

fun BookLibrary.bookForOpening(guid: Guid): Book? {
  val libraryEntry = book(guid) ?: return null
  return bookForOpening(libraryEntry)
}

fun BookLibrary.bookList(name: String?): List<BookLibraryEntry>? {
  name ?: return null
  // Guids with no matching library entry are dropped. Null is returned when there is no
  // composition model or no list with that exact name.
  return compositionModel?.bookLists?.firstOrNull { it.name == name }?.books?.mapNotNull(::book)
}
