/*
 * Events reported at startup; the only one here is library deletion.
 */
package fi.selbenix.booklibraryui.audiobooks

sealed class StartupEvent {
    object LibraryDeleted : StartupEvent()
}
