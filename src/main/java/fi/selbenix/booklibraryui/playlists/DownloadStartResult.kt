/*
 * Outcomes of asking a download to start, including an error for a missing audiobook.
 */
package fi.selbenix.booklibraryui.playlists

enum class DownloadStartResult {
    Started,
    Stopped,
    Downloaded,
    AudiobookNotFoundError
}
