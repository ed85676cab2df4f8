/*
 * Whether an album holds a book or music.
 */
package fi.selbenix.booklibraryui.audiobooks

enum class Kind {
    BOOK,
    MUSIC
}
