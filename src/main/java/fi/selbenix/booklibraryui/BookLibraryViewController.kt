/*
 * Builds the book library's main screen inside a container view. It inflates the layout, shows the
 * top or bottom tab bar, and creates a tab bar controller and, if enabled, a miniplayer. It also
 * creates an action bar controller when the caller supplies none. It listens to the content feed
 * state and the feed holder, and on each change it toggles the waiting spinner and the failure
 * message. The host must call onDestroyView to release the activity, fragment manager and views
 * this controller holds.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.controllers.ActionBarController
import fi.selbenix.booklibraryui.feed.LibraryContentFeed
import fi.selbenix.booklibraryui.feed.LibraryContentFeedHolder
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.ui.tabbar.TabFragment

class BookLibraryViewController(
    activity: Activity,
    containerView: ViewGroup,
    private var fragmentManager: FragmentManager?,
    tabBarType: TabBarType = TabBarType.TOP,
    tabs: List<ITab>,
    initialTab: ITab,
    val uiConfiguration: BookLibraryUiConfiguration?,
    tabSelectionListener: TabBarController.TabSelectionListener,
    // Our state contains whether the feed has been loaded yet or not.
    contentFeedState: ContentFeedState,
    libraryContentFeedHolder: LibraryContentFeedHolder,
    actionBarProvider: ActionBarProvider?,
    featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
) {
    var activity: Activity? = activity
        private set

    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = featuredHeaderViewUpdater
        private set

    /**
     * Both listeners redraw from the feed state; a feed change reuses the current state because
     * that lambda receives only the feed.
     */
    private val contentFeedUpdateListener = { state: ContentFeedState.State ->
        updateViews(state)
    }
    private val libraryContentFeedUpdateListener = { _: LibraryContentFeed? ->
        updateViews(contentFeedState.state)
    }
    var actionBarProvider: ActionBarProvider? = actionBarProvider
        private set

    // Components provided by our view controller
    private var libraryContainerView: View? = null

    // Exposed controllers
    var tabBarController: TabBarController? = null
        private set
    var miniplayerController: MiniplayerController? = null
        private set

    internal val currentTab: ITab?
        get() = tabBarController?.currentTab

    init {
        // Load in layouts
        val layoutInflater = activity.layoutInflater
        val contentView = layoutInflater.inflate(
            R.layout.booklibraryui_main_layout,
            containerView
        )
        // With BOTTOM, only bottomTabBar is set and the top bar is hidden; with TOP, the reverse.
        var bottomTabBar: BottomNavigationView? = null
        if (tabBarType == TabBarType.BOTTOM) {
            // run hides the top bar, its receiver, and then returns the bottom bar lookup as its
            // last expression.
            bottomTabBar = contentView.findViewById<TabLayout>(R.id.booklibraryui_top_tab_bar).run {
                visibility = GONE
                contentView.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar)
            }
        }

        var topTabBar: TabLayout? = null
        if (tabBarType == TabBarType.TOP) {
            topTabBar = contentView.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar).run {
                visibility = GONE
                contentView.findViewById<TabLayout>(R.id.booklibraryui_top_tab_bar)
            }
        }

        // This checks the constructor parameter, so a supplied provider skips the default
        // ActionBarController, whose back button calls the activity's onBackPressed. In BOTTOM
        // mode the controller receives a null topTabBar.
        if (actionBarProvider == null) {
            this.actionBarProvider = ActionBarController(activity, topTabBar, uiConfiguration, object : ActionBarController.ActionListener {
                override fun onBackButtonPressed() = activity.onBackPressed()
            })
        }
        this.libraryContainerView = contentView

        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            topTabBar,
            R.id.booklibraryui_content_view,
            tabs,
            initialTab,
            tabSelectionListener,
            activity.resources.getBoolean(R.bool.booklibraryui_bottom_tab_bar_show_labels)
        )
        // When this resource flag is false, miniplayerController stays null.
        miniplayerController = if (!activity.resources.getBoolean(R.bool.booklibraryui_miniplayer_enabled)) {
            null
        } else {
            val miniplayerView = contentView.findViewById<View>(R.id.booklibraryui_miniplayer)
            MiniplayerController(miniplayerView)
        }

        // Listeners are registered first, and then the current state is applied once, so the views
        // match the state at construction time.
        contentFeedState.addListener(contentFeedUpdateListener)
        libraryContentFeedHolder.addListener(libraryContentFeedUpdateListener)

        updateViews(contentFeedState.state)
    }

    /* Must be called from the Android Host's onDestroyView method */
    fun onDestroyView() {
        // The field is cleared only when onDestroyView returns a non-null value, because ?.run
        // skips the assignment on null.
        tabBarController?.onDestroyView()?.run { tabBarController = null }

        actionBarProvider?.onDestroyView()?.run { actionBarProvider = null }

        fragmentManager = null
        libraryContainerView = null
        miniplayerController = null
        activity = null
        featuredHeaderViewUpdater = null
    }

    /**
     * Check that the view is still in a consistent state after the Activity has been
     * reattached to this controller after a tear down or saved state restore
     */
    fun verifyStateAfterActivityRestore() {
        tabBarController?.checkTabBarState()
    }

    fun resetViewState() {
        tabBarController?.popAllTabsToRoot()
    }

    /**
     * This method should be called from the Android Host's onBackPressed method
     */
    fun handleBackPressed(): Boolean =
        fragmentManager?.let { TabFragment.handleBackPressed(it) } ?: false

    /**
     * Returns false once the tab bar controller is gone.
     */
    fun hasTab(tab: Tab): Boolean =
        tabBarController?.hasTab(tab) ?: false

    /**
     * Hides both the spinner and the failure text; after onDestroyView the container is null and
     * this does nothing.
     */
    private fun hideContentLoadingViews(controller: BookLibraryViewController) {
        controller.libraryContainerView
            ?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)
            ?.run { visibility = GONE }
        controller.libraryContainerView
            ?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)
            ?.run { visibility = GONE }
    }

    private fun updateViews(state: ContentFeedState.State) {
        // Once the holder has a feed, the loading views stay hidden whatever the state, so a later
        // FAILED state shows no failure text.
        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            hideContentLoadingViews(this)
            return
        }

        // WAITING shows only the spinner, FAILED shows only the failure text and READY hides both;
        // any other state leaves the views unchanged.
        when (state) {
            ContentFeedState.State.READY -> hideContentLoadingViews(this)
            ContentFeedState.State.WAITING -> {
                libraryContainerView?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)
                    ?.run { visibility = VISIBLE }
                libraryContainerView
                    ?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)
                    ?.run { visibility = GONE }
            }
            ContentFeedState.State.FAILED -> {
                libraryContainerView?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)
                    ?.run { visibility = GONE }
                libraryContainerView
                    ?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)
                    ?.run { visibility = VISIBLE }
            }
            else -> Unit
        }
    }
}
