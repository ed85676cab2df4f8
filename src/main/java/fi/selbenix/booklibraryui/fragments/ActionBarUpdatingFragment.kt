/*
 * Abstract fragment that shows or hides a custom action bar container in its own view and asks the
 * controller's ActionBarProvider to fill it with the subclass's id and title. It draws the bar
 * once when the view is created and again each time the controller calls the registered listener.
 * The listener stays registered until onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.R

abstract class ActionBarUpdatingFragment : BookLibraryListeningFragment() {
    abstract fun getActionBarId(): Int?

    abstract fun getActionBarTitle(): String?

    protected open fun isActionBarHidden(): Boolean = false

    private val actionBarProvider: ActionBarProvider?
        get() = BookLibraryController.actionBarProvider

    /**
     * Held in one field so that the object removed in onDestroy is the same one added in
     * onViewCreated.
     */
    private val actionBarUpdateListener = object : ActionBarUpdateListener {
        override fun onShouldUpdateActionBar() {
            updateActionBar()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateActionBar(view)
        BookLibraryController.addActionBarUpdateListener(actionBarUpdateListener)
    }

    /**
     * Between onDestroyView and onDestroy the listener can still fire while view is null, which
     * updateActionBar() absorbs through its null check.
     */
    override fun onDestroy() {
        BookLibraryController.removeActionBarUpdateListener(actionBarUpdateListener)
        super.onDestroy()
    }

    private fun updateActionBar() {
        view?.let { updateActionBar(it) }
    }

    /**
     * Does nothing if the layout lacks the container, and the provider is not called while the bar
     * is hidden.
     */
    private fun updateActionBar(view: View) {
        if (isActionBarHidden()) {
            view.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar_container)?.apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar_container)?.apply {
                visibility = View.VISIBLE
                // The provider gets the container itself plus the inner bar view, which is null if
                // the layout has no such id.
                actionBarProvider?.actionBar(
                    getActionBarId(),
                    getActionBarTitle(),
                    this,
                    findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar)
                )
            }
        }
    }

    interface ActionBarUpdateListener {
        fun onShouldUpdateActionBar()
    }
}
