package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter

/**
 * How the host app wants the library shown: the library filters offered and the top-level title.
 */
data class BookLibraryUiConfiguration(
    val libraryFilters: List<Filter>? = null,
    val topLevelTitle: String? = null,
)
