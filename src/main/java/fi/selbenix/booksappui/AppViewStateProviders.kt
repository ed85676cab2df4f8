/*
 * Holds optional library UI settings; by default there is no featured header updater and three
 * filters: all, currently reading, downloaded.
 */
package fi.selbenix.booksappui

import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.controllers.Filter

data class AppViewStateProviders(
    val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null,
    val filters: List<Filter>? = listOf(
        Filter.ALL,
        Filter.CURRENTLY_READING,
        Filter.DOWNLOADED,
    ),
)
