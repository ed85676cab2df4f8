/*
 * Builds the given tab bars from tabs and routes their selections to selectTab. In one
 * transaction, selectTab hides every other tab's container, shows or adds the chosen one under a
 * tag made from the tab id, and then moves both bars to match. The syncing flag stops that bar
 * update from calling selectTab again. The activity, fragment manager, bars and listener are held
 * until onDestroyView clears them; after that, selection does nothing.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

/**
 * Shows [tabs] in the bottom or top tab bar (whichever is given) and keeps one TabFragment per
 * tab in [contentViewId]: selecting a tab shows its container and hides the others; selecting
 * the shown tab again returns it to its root.
 */
class TabBarController(
    private var activity: Activity?,
    private var fragmentManager: FragmentManager?,
    private var bottomTabBar: BottomNavigationView?,
    private var topTabBar: TabLayout?,
    @IdRes private val contentViewId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private var listener: TabSelectionListener?,
    showBottomLabels: Boolean
) {
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    var currentTab: ITab? = null
        private set

    /** Set while the bars are moved to match the current tab, so their listeners stay quiet. */
    private var syncing = false

    private val topTabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Each tab carries its ITab in the tag set when the bar is built; a tab without one is
            // ignored.
            if (!syncing) (tab.tag as? ITab)?.let { selectTab(it) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {
            if (!syncing) (tab.tag as? ITab)?.let { popToRoot(it) }
        }
    }

    init {
        bottomTabBar?.let { bar ->
            bar.menu.clear()
            tabs.forEachIndexed { index, tab ->
                bar.menu.add(Menu.NONE, tab.id, index, title(tab)).apply {
                    tab.identifierInfo?.let { setIcon(it.iconId) }
                }
            }
            bar.labelVisibilityMode =
                if (showBottomLabels) LabelVisibilityMode.LABEL_VISIBILITY_LABELED else LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            bar.setOnNavigationItemSelectedListener { item ->
                if (!syncing) tabs.firstOrNull { it.id == item.itemId }?.let { selectTab(it) }
                true
            }
            bar.setOnNavigationItemReselectedListener { item ->
                tabs.firstOrNull { it.id == item.itemId }?.let { popToRoot(it) }
            }
        }
        topTabBar?.let { bar ->
            bar.removeAllTabs()
            for (tab in tabs) {
                bar.addTab(bar.newTab().setText(title(tab)).setTag(tab).apply {
                    tab.identifierInfo?.let { setIcon(it.iconId) }
                }, false)
            }
            bar.addOnTabSelectedListener(topTabListener)
        }
        // After a restore the shown container tells the tab; otherwise the initial tab is opened.
        val shown = fragmentManager?.fragments?.filterIsInstance<TabFragment>()?.firstOrNull { !it.isHidden }
        // A restored container whose tabId matches no tab falls back to initialTab.
        selectTab(shown?.let { fragment -> tabs.firstOrNull { it.id == fragment.tabId } } ?: initialTab)
    }

    private fun title(tab: ITab): CharSequence {
        // The run-time title comes first, then the resource title, then an empty string when
        // neither exists or the activity is gone.
        tab.getLocalInfo()?.title?.let { return it }
        val titleId = tab.identifierInfo?.titleId ?: return ""
        return activity?.getString(titleId) ?: ""
    }

    private fun tabFragment(tab: ITab): TabFragment? =
        fragmentManager?.findFragmentByTag(TabFragment.tag(tab.id)) as? TabFragment

    private fun selectTab(tab: ITab) {
        val fm = fragmentManager ?: return
        // This is read before currentTab is replaced, so calling again for the same tab, as
        // checkTabBarState does, does not notify the listener again.
        val changed = currentTab != tab
        currentTab = tab
        val transaction = fm.beginTransaction()
        for (other in tabs) {
            // Only tabs already opened have containers to hide; the others are skipped.
            if (other != tab) tabFragment(other)?.let { transaction.hide(it) }
        }
        val existing = tabFragment(tab)
        if (existing != null) {
            transaction.show(existing)
        } else {
            // A tab's first selection adds its container, which is given a provider for the tab's
            // root fragment.
            val container = TabFragment.create(tab.id).apply { rootFragmentProvider = { tab.fragment() } }
            transaction.add(contentViewId, container, TabFragment.tag(tab.id))
        }
        // This lets the commit run after onSaveInstanceState, but the change can be lost if state
        // was already saved.
        transaction.commitAllowingStateLoss()
        syncTabBars(tab)
        if (changed) {
            activity?.let { listener?.onTabSelected(it, tab) }
        }
    }

    private fun syncTabBars(tab: ITab) {
        syncing = true
        bottomTabBar?.let { bar ->
            if (bar.selectedItemId != tab.id) bar.selectedItemId = tab.id
        }
        topTabBar?.let { bar ->
            val index = tabs.indexOf(tab)
            // The index is -1 for a tab not in tabs, and then the top bar is left as it is.
            if (index >= 0 && bar.selectedTabPosition != index) bar.getTabAt(index)?.select()
        }
        syncing = false
    }

    private fun popToRoot(tab: ITab) {
        tabFragment(tab)?.popToRoot()
    }

    /** Opens [fragment] in the shown tab. */
    fun openFragment(fragment: Fragment) {
        // Without a current tab, or once fragmentManager is cleared, the fragment is not opened.
        val tab = currentTab ?: return
        tabFragment(tab)?.push(fragment)
    }

    fun popAllTabsToRoot() {
        tabs.forEach { popToRoot(it) }
    }

    fun hasTab(tab: ITab): Boolean = tabs.contains(tab)

    /** Makes the bars and the containers agree with the current tab again, e.g. after a restore. */
    fun checkTabBarState() {
        currentTab?.let { selectTab(it) }
    }

    /**
     * Listeners are removed before the references are dropped. Afterwards selectTab returns at
     * once because fragmentManager is null.
     */
    fun onDestroyView() {
        bottomTabBar?.setOnNavigationItemSelectedListener(null)
        bottomTabBar?.setOnNavigationItemReselectedListener(null)
        topTabBar?.clearOnTabSelectedListeners()
        bottomTabBar = null
        topTabBar = null
        fragmentManager = null
        activity = null
        listener = null
    }
}
