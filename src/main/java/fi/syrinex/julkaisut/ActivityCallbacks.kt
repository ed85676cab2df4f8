/*
 * Supplies this app's settings to the shared books app UI: a fixed tab list and, for each
 * activity, a featured header updater and library filter list packed into AppViewStateProviders.
 */
package fi.syrinex.julkaisut

import android.app.Activity

import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booksappui.AppViewStateProviders
import fi.selbenix.booksappui.BooksAppActivityCallbacks
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.FeaturedHeaderViewUpdaterImpl
import fi.selbenix.booksappui.settings.SettingsPresenter
import fi.selbenix.common.ui.tabbar.ITab

class ActivityCallbacks : BooksAppActivityCallbacks {
    /**
     * Builds a new five-tab list on each call, in the order shown.
     */
    override fun getTabs(): List<ITab> = listOf(
        Tab.FEATURED,
        Tab.LIBRARY,
        Tab.ALL_BOOKS,
        Tab.MUSIC,
        Tab.PODCASTS
    )

    override fun onCreate(activity: Activity): AppViewStateProviders {
        val featuredHeaderViewUpdater = FeaturedHeaderViewUpdaterImpl(
            BooksAppProvider.loginStateProvider,
            object : FeaturedHeaderViewUpdaterImpl.ActionListener {
                override fun onSettingsButtonPressed() {
                    SettingsPresenter.presentSettings(activity)
                }
            }
        )

        // All eight filters are passed on in this order, together with the header updater.
        val filters = listOf(
            Filter.ALL,
            Filter.EBOOKS,
            Filter.AUDIOBOOKS,
            Filter.MUSIC,
            Filter.PLAYLISTS,
            Filter.PODCASTS,
            Filter.DOWNLOADED,
            Filter.COMPLETED,
        )

        return AppViewStateProviders(featuredHeaderViewUpdater, filters)
    }
}
