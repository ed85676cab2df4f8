/*
 * Callbacks the library raises for the host app's analytics: book details opened, library tab
 * selected and page navigation.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.library.Book

/**
 * Library events for the host app's analytics.
 */
interface BookLibraryAnalytics {
    /**
     * The activity may be null here, unlike in the other two callbacks.
     */
    fun onDidOpenBookDetailsView(activity: Activity?, book: Book)
    fun onDidSelectLibraryTab(activity: Activity, tab: Tab)
    fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int)
}
