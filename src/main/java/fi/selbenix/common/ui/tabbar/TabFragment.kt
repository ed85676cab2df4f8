package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.R

/**
 * The container of one tab. The tab's root fragment and every fragment opened in the tab live in
 * its child fragment manager, so each tab keeps its own back stack.
 */
class TabFragment : Fragment() {
    /** Gives the root fragment when the container is first shown; not needed after a restore. */
    internal var rootFragmentProvider: (() -> Fragment)? = null

    val tabId: Int
        get() = requireArguments().getInt(ARG_TAB_ID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.richieCommonTabFragmentContainer }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.richieCommonTabFragmentContainer) == null) {
            rootFragmentProvider?.invoke()?.let {
                childFragmentManager.beginTransaction().add(R.id.richieCommonTabFragmentContainer, it).commitNow()
            }
        }
    }

    /** Opens [fragment] on top of what the tab shows; back returns to it. */
    fun push(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.richieCommonTabFragmentContainer, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun popToRoot() {
        if (childFragmentManager.backStackEntryCount > 0 && !childFragmentManager.isStateSaved) {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {
        private const val ARG_TAB_ID = "tab_id"

        fun tag(tabId: Int) = "richie_tab_$tabId"

        fun create(tabId: Int): TabFragment = TabFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TAB_ID, tabId) }
        }

        /** Goes back one step in the shown tab; false if it is at its root, so the host handles back. */
        @JvmStatic
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            val tab = fragmentManager.fragments.filterIsInstance<TabFragment>().firstOrNull { it.isAdded && !it.isHidden }
                ?: return false
            val children = tab.childFragmentManager
            if (children.backStackEntryCount == 0 || children.isStateSaved) return false
            children.popBackStack()
            return true
        }
    }
}
