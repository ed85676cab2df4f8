package fi.selbenix.booklibraryui

/**
 * Told when the library tab's top level is entered or left.
 */
interface LibraryNavigationDelegate {
    fun onDidNavigateToLibraryTabTopLevel()
    fun onDidNavigateFromLibraryTabTopLevel()
}
