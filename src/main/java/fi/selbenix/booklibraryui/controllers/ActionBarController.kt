/*
 * Builds the custom action bar content for a library screen by inflating one of three layouts into
 * the container's custom action bar slot and then wiring its title, search button and back button.
 * actionBar picks the layout from the tab id. The playlist id gets the playlist layout, and the
 * add-to-playlist id or a null id gets the default title. Any other id is mapped to a Tab and then
 * gets the featured or the default title. The default and playlist layouts hide the top tab bar,
 * and the featured layout shows it for the current tab. Each of these visibility changes is
 * reported to Provider.navigationDelegate. onDestroyView drops the held references, after which
 * inflation and back-button callbacks do nothing.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment

class ActionBarController(
    context: Context,
    topTabBar: ViewGroup?,
    private val uiConfiguration: BookLibraryUiConfiguration?,
    actionListener: ActionListener
) : ActionBarProvider {

    /**
     * These are nullable vars rather than constructor vals so that onDestroyView can release them,
     * and every use goes through a safe call.
     */
    private var topTabBar: ViewGroup? = topTabBar
    private var context: Context? = context
    private var actionListener: ActionListener? = actionListener
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)

    override fun actionBar(
        tabId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup
    ) {
        // A null id means no tab context, so only the caller's title is shown, with a back button.
        if (tabId != null) {
            when (tabId) {
                R.id.booklibraryui_navigation_playlist -> {
                    setPlaylistActionBar(actionBarContainerView, title)
                }

                R.id.booklibraryui_navigation_add_to_playlist -> {
                    setDefaultTitleView(actionBarContainerView, title)
                }

                else -> {
                    // Any remaining id is mapped to a Tab, and setActionBar decides between the
                    // featured and the default title.
                    setActionBar(actionBarContainerView, Tab.fromId(tabId))
                }
            }
        } else {
            setDefaultTitleView(actionBarContainerView, title)
        }
    }

    override fun onDestroyView() {
        this.context = null
        this.topTabBar = null
        this.layoutInflater = null
        this.actionListener = null
    }


    /**
     * A tab registered with BookLibraryController gets the featured layout and ignores the
     * caller's title. Other tabs show their own title resource. If a tab has neither, nothing is
     * inflated.
     */
    private fun setActionBar(actionBar: ViewGroup, tab: Tab) {
        if (BookLibraryController.hasTab(tab)) {
            setFeaturedTitleView(actionBar, tab)
        } else if (tab.identifierInfo?.titleId != null) {
            val title = context?.getString(tab.identifierInfo!!.titleId)
            setDefaultTitleView(actionBar, title)
        }
    }

    private fun setFeaturedTitleView(actionBar: ViewGroup, tab: Tab) {
        // Passing the custom action bar slot as root attaches the inflated layout inside it, so
        // the lookups below find its views through the outer actionBar.
        layoutInflater?.inflate(
            R.layout.booklibraryui_action_bar_title_featured,
            actionBar.findViewById(R.id.booklibraryui_custom_action_bar)
        )
        // Only the current tab reveals the top tab bar; for other tabs its visibility is left as
        // it was.
        if (tab == BookLibraryController.currentTab) {
            setTopActionBarVisibility(actionBar, View.VISIBLE)
        }

        val titleTextView: TextView = actionBar.findViewById(R.id.booklibraryui_action_bar_title)

        // A configured top-level title overrides the text from the layout. When none is
        // configured, the layout's text stays.
        uiConfiguration?.topLevelTitle?.let {
            titleTextView.text = it
        }

        val searchImageButton = actionBar
            .findViewById<ImageButton>(R.id.booklibraryui_search_button)

        searchImageButton.setOnClickListener {
            val fragment = Tab.SEARCH.fragment()

            if (fragment is SearchFragment) {
                fragment.setShowKeyboardOnResume()
            }

            // The cast requires Tab.SEARCH.fragment() to return an ActionBarUpdatingFragment.
            BookLibraryController.openFragmentInCurrentTab(fragment as ActionBarUpdatingFragment)
        }
    }

    /**
     * Secondary screens show the given title and a back button, and they hide the top tab bar.
     */
    private fun setDefaultTitleView(actionBar: ViewGroup, title: String?) {
        layoutInflater?.inflate(
            R.layout.booklibraryui_action_bar_title_default,
            actionBar.findViewById(R.id.booklibraryui_custom_action_bar)
        )
        val titleTextView: TextView = actionBar.findViewById(R.id.booklibraryui_action_bar_title)
        titleTextView.text = title
        setBackButtonVisibility(
            actionBar.findViewById(R.id.booklibraryui_custom_action_bar),
            true
        )
        setTopActionBarVisibility(actionBar, View.GONE)
    }

    /**
     * The padding view and the top tab bar always share one visibility. VISIBLE is reported as
     * arriving at a tab's top level, and anything else as leaving it.
     */
    private fun setTopActionBarVisibility(actionBar: ViewGroup, visibility: Int) {
        actionBar.findViewById<View>(R.id.booklibraryui_top_tab_bar_padding).visibility = visibility
        topTabBar?.visibility = visibility
        Provider.navigationDelegate?.let {
            if (visibility == View.VISIBLE) {
                it.onDidNavigateToLibraryTabTopLevel()
            } else {
                it.onDidNavigateFromLibraryTabTopLevel()
            }
        }
    }

    private fun setBackButtonVisibility(actionBar: ViewGroup, isVisible: Boolean) {
        val backButton: ImageButton = actionBar.findViewById(R.id.backButton)
        // INVISIBLE keeps the button's space in the layout. A listener is attached only when the
        // button is shown.
        backButton.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        if (isVisible) {
            backButton.setOnClickListener {
                actionListener?.onBackButtonPressed()
            }
        }
    }

    /**
     * This matches setDefaultTitleView except that it uses the playlist layout.
     */
    private fun setPlaylistActionBar(actionBar: ViewGroup, title: String?) {
        layoutInflater?.inflate(
            R.layout.booklibraryui_action_bar_playlist,
            actionBar.findViewById(R.id.booklibraryui_custom_action_bar)
        )
        val titleTextView: TextView = actionBar.findViewById(R.id.booklibraryui_action_bar_title)
        titleTextView.text = title
        setBackButtonVisibility(
            actionBar.findViewById(R.id.booklibraryui_custom_action_bar),
            true
        )
        setTopActionBarVisibility(actionBar, View.GONE)
    }

    interface ActionListener {
        fun onBackButtonPressed()
    }

}
