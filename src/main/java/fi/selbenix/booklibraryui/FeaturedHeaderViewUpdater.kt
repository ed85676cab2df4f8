package fi.selbenix.booklibraryui

import android.view.View

/**
 * Lets the host app fill the header of the featured view.
 */
interface FeaturedHeaderViewUpdater {
    fun updateView(view: View)
}
