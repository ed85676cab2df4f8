/*
 * Builds, for each requested filter, the list of library entries that filter selects, delivered as
 * one asynchronous result. apply merges reading-list books with stored playlists and orders them
 * once, then applyFilter runs every filter over that shared list. Most filters finish at once,
 * while the currently-reading filter waits for a callback from the book library with reading
 * positions. The results are zipped back so each filter is paired with its own list, in the order
 * the filters were given.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.BookProgress
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.unsafeCast
import io.reactivex.Single

/**
 * shouldGiveAllDownloadedBooks makes the downloaded filter use every entry on disk instead of the
 * reading list. A null readBooksListStore makes the completed and currently-reading filters come
 * out empty.
 */
class LibraryFilterController(
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val readBooksListStore: ReadBooksListStore?,
    private val shouldGiveAllDownloadedBooks: Boolean,
) {
    internal fun apply(
        filters: List<Filter>,
        bookLibrary: BookLibrary,
        playlistStore: PlaylistStore?,
    ): Single<List<Pair<Filter, List<LibraryEntry>>>> {
        // Guids that the library can't resolve are dropped, and a null guid list gives no books.
        val books = readingListController.getGuids()
            ?.mapNotNull { guid -> bookLibrary.book(guid) }.orEmpty()
        val playlists = playlistStore?.allPlaylists().orEmpty()

        // Most recently accessed first; playlists without an access date fall back to their change date
        val allBooks = (books + playlists)
            .sortedBy { it.title }
            .sortedByDescending { lastAccessedStore.lastAccessDate(it.guid) ?: (it as? PlaylistResponse)?.changedAt }

        // Both sorts are stable, so entries with equal dates keep the alphabetical order from the
        // first sort; entries with no date at all sort last. zip waits for every filter's Single
        // and passes the results in source order, so index lines up with filters[index]. An error
        // from any one filter fails the whole result.
        return filters
            .map { applyFilter(it, allBooks, bookLibrary, playlistStore) }
            .let { Single.zip(it) { allFilters -> allFilters.mapIndexed { index, list -> filters[index] to list.unsafeCast<List<LibraryEntry>>() } } }
    }

    private fun applyFilter(
        filter: Filter,
        readingListEntries: List<LibraryEntry>,
        bookLibrary: BookLibrary,
        playlistStore: PlaylistStore?,
    ): Single<List<LibraryEntry>> {
        // The when is used as an expression without an else, so a new Filter constant needs a
        // branch here or the code won't compile.
        return when (filter) {
            Filter.ALL -> Single.just(readingListEntries)
            Filter.AUDIOBOOKS -> Single.just(readingListEntries.filter { it.hasAudiobook })
            Filter.EBOOKS -> Single.just(readingListEntries.filter { it.hasEpub || it.hasEdition })
            Filter.CURRENTLY_READING -> currentlyReadingBooks(bookLibrary, readingListEntries)
            Filter.COMPLETED -> Single.just(readingListEntries.filter { readBooksListStore?.isCompleted(it.guid) ?: false })
            Filter.DOWNLOADED -> Single.just(
                if (shouldGiveAllDownloadedBooks) {
                    // This branch ignores both the reading list and the access-date ordering.
                    bookLibrary.entriesOnDisk.filter { it.isAnythingFullyDownloaded() }
                } else {
                    readingListEntries.filter {
                        // Books check their own files, and playlists ask the playlist store for a
                        // DOWNLOADED disk state. Without a store, or for any other entry type, the
                        // entry is left out.
                        when (it) {
                            is BookLibraryEntry -> it.isAnythingFullyDownloaded()
                            is PlaylistResponse -> playlistStore?.downloadState(it.guid)?.diskState == Audiobook.DiskState.DOWNLOADED
                            else -> false
                        }
                    }
                }
            )
            Filter.MUSIC -> Single.just(readingListEntries.filter { it.kind == MediaKind.ALBUM })
            Filter.PLAYLISTS -> Single.just(readingListEntries.filter { it.kind == MediaKind.PLAYLIST })
            Filter.PODCASTS -> Single.just(readingListEntries.filter { it.isPodcast })
        }
    }

    private fun currentlyReadingBooks(bookLibrary: BookLibrary, books: List<LibraryEntry>): Single<List<LibraryEntry>> =
        readBooksListStore
            ?.let {
                // The Single emits only once bookLibrary.positions calls back, and each entry is
                // judged by combining its two positions with its completed flag.
                Single.create { emitter ->
                    bookLibrary.positions(books.map { it.guid }) { positions, locatorPositions ->
                        val result = books.filter { bookEntry ->
                            BookProgress.combinedProgress(
                                positions[bookEntry.guid],
                                locatorPositions[bookEntry.guid],
                                readBooksListStore.isCompleted(bookEntry.guid),
                            ).let(BookProgress::isCurrentlyReading)
                        }
                        emitter.onSuccess(result)
                    }
                }
            }

            ?: Single.just(emptyList())

}
