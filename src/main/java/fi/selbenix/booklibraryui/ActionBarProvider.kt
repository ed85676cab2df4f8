package fi.selbenix.booklibraryui

import android.view.ViewGroup

/**
 * Fills the action bar of each library screen; the host app may supply its own.
 */
interface ActionBarProvider {
    fun actionBar(tabId: Int?, title: String?, actionBarContainerView: ViewGroup, actionBarView: ViewGroup)
    fun onDestroyView()
}
