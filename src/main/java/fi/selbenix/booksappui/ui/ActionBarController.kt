/*
 * Fills the supplied action bar view with a layout chosen by the navigation destination id, and
 * wires its back button to the ActionListener. actionBar is the single entry point; it picks one
 * of three inflation helpers, and setTitleView and setPlaylistView both finish through
 * setBackButtonVisibility. The context, inflater and listener are nullable fields that
 * onDestroyView clears, so a later call inflates nothing and a click no longer reaches the
 * listener.
 */
package fi.selbenix.booksappui.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booksappui.CrashReportingUtils
import fi.selbenix.booksappui.R

/**
* **Note** After using this controller call cleanup method [onDestroyView()] to prevent memory leaks. It will perform cleanup of internal references and listeners so they could be garbage collected.
*/
class ActionBarController(context: Context, actionListener: ActionListener) : ActionBarProvider {
    /**
     * Nullable so onDestroyView can drop the reference; the podcasts, all-books and music titles
     * resolve their strings through it.
     */
    private var context: Context? = context
    private var actionListener: ActionListener? = actionListener
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)

    /**
     * Featured and search return before anything is inflated. In the else branch the back-button
     * context is the title if present, otherwise "detail view" when destinationId is null: title
     * null and id null give "detail view", while an unknown id with no title gives null.
     */
    override fun actionBar(destinationId: Int?, title: String?, actionBarContainerView: ViewGroup, actionBarView: ViewGroup) {
        when (destinationId) {
            R.id.booklibraryui_navigation_featured, R.id.booklibraryui_navigation_search -> return
            R.id.booklibraryui_navigation_library -> setLibraryTitleView(actionBarView)
            R.id.booklibraryui_navigation_podcasts -> setTitleView(actionBarContainerView, actionBarView, destinationId, context?.getString(R.string.booklibraryui_title_podcasts), false)
            R.id.booklibraryui_navigation_all_books -> setTitleView(actionBarContainerView, actionBarView, destinationId, context?.getString(R.string.booklibraryui_title_all_books), false)
            R.id.booksappui_navigation_settings -> setTitleView(actionBarContainerView, actionBarView, destinationId, title, false)
            R.id.booklibraryui_navigation_music -> setTitleView(actionBarContainerView, actionBarView, destinationId, context?.getString(R.string.booklibraryui_title_music), false)
            R.id.booklibraryui_navigation_add_to_playlist -> setTitleView(actionBarContainerView, actionBarView, destinationId, title, true)
            R.id.booklibraryui_navigation_playlist -> setPlaylistView(actionBarContainerView, actionBarView)
            else -> setTitleView(actionBarContainerView, actionBarView, destinationId, title, true, title ?: if (destinationId == null) "detail view" else null)
        }
    }

    interface ActionListener {
        fun onBackButtonPressed()
    }

    override fun onDestroyView() {
        context = null
        layoutInflater = null
        actionListener = null
    }

    private fun setTitleView(actionBarContainerView: ViewGroup, actionBar: ViewGroup, destinationId: Int?, title: String?, showBackButton: Boolean, userInfo: String? = null) {
        // Inflating with actionBar as root attaches the layout to it, so the findViewById lookups
        // below search the newly added views.
        layoutInflater?.inflate(R.layout.action_bar_title_default, actionBar)

        val titleView = actionBar.findViewById<TextView>(R.id.titleDefaultTitle)
        titleView.text = title

        // Only the else branch of actionBar can reach here with both values null, giving a
        // transparent content background, a small elevation and a visible right-hand button.
        if ((title == null) && (destinationId == null)) {
            actionBar.findViewById<LinearLayout>(R.id.actionBarContent)
                    .setBackgroundColor(Color.TRANSPARENT)
            actionBarContainerView.elevation = 1f

            val rightButton = actionBar.findViewById<LinearLayout>(R.id.actionBarContent)
                    .findViewById<ImageButton>(R.id.booklibraryui_action_bar_right_button)
            rightButton.visibility = View.VISIBLE
        }
        setBackButtonVisibility(actionBar, showBackButton, userInfo)
    }

    private fun setLibraryTitleView(actionBar: ViewGroup) {
        layoutInflater?.inflate(R.layout.action_bar_library, actionBar)
    }

    private fun setPlaylistView(actionBarContainerView: ViewGroup, actionBar: ViewGroup) {
        layoutInflater?.inflate(R.layout.booklibraryui_action_bar_playlist, actionBar)
        actionBarContainerView.elevation = 1f
        // The title is cleared only if the view exists and is a TextView; otherwise the safe calls
        // skip it.
        actionBar.findViewById<View>(R.id.booklibraryui_action_bar_title)?.let { it as? TextView }?.text = null
        setBackButtonVisibility(actionBar, true, "playlist view")
    }

    private fun setBackButtonVisibility(actionBar: ViewGroup, isVisible: Boolean, userInfo: String?) {
        val backButton = actionBar.findViewById<ImageButton>(R.id.backButton)
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        backButton.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        if (isVisible) {
            // The listener is attached only when the button is visible. It reads actionListener at
            // click time, so clicks after onDestroyView do nothing. Just before the callback,
            // userInfo is stored as a crash-report extra.
            backButton.setOnClickListener {
                if (userInfo != null) {
                    CrashReportingUtils.setExtra("back button context", userInfo)
                }
                actionListener?.onBackButtonPressed()
            }
        }
    }
}
