/*
 * Builds each library file's path as a fixed name under the directory the caller passes. Nothing
 * is created or checked on disk, so callers make the directory and the files themselves.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import java.io.File

/**
 * Where the library keeps its files. All of them lie directly in the given directory.
 */
object FileProvider {
    /**
     * Every name shares the booklibraryui- prefix, which keeps these files apart from others in
     * the same directory.
     */
    fun libraryContentFeedFile(context: Context, dir: File): File = File(dir, "booklibraryui-app-content-feed.json")

    fun readingListItemsFile(context: Context, dir: File): File = File(dir, "booklibraryui-reading-list-items.json")

    fun readingListEventsFile(context: Context, dir: File): File = File(dir, "booklibraryui-reading-list-events.json")

    fun readingPositionStateFile(context: Context, dir: File): File = File(dir, "booklibraryui-reading-position-state.json")

    fun readBooksListItemsFile(context: Context, dir: File): File = File(dir, "booklibraryui-read-books-list-items.json")

    fun readBooksListEventsFile(context: Context, dir: File): File = File(dir, "booklibraryui-read-books-list-events.json")

    /**
     * Unlike the others, this names a directory rather than a JSON file.
     */
    fun playlistsDirectory(context: Context, dir: File): File = File(dir, "booklibraryui-playlists")

    fun ratingsFeedFile(context: Context, dir: File): File = File(dir, "booklibraryui-ratings-feed.json")

    fun userRatingsFeedFile(context: Context, dir: File): File = File(dir, "booklibraryui-user-ratings-feed.json")
}
