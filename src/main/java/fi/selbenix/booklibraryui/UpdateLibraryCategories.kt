/*
 * Calls update on whichever categories object it is given.
 */
package fi.selbenix.booklibraryui

internal object UpdateLibraryCategories : (BookLibraryCategories) -> Unit {
    override fun invoke(categories: BookLibraryCategories) {
        categories.update()
    }
}
