/*
 * Sets up the featured header's settings button: its tint shows whether the user is logged in, and
 * a click is forwarded to the ActionListener.
 */
package fi.selbenix.booksappui

import android.view.View
import android.widget.ImageButton

import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.extensions.setTintColorFromResource
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper

class FeaturedHeaderViewUpdaterImpl(
    private val signInStateProvider: ProviderSingleWrapper<LoginStateProvider>?,
    private val actionListener: ActionListener
) : FeaturedHeaderViewUpdater {

    interface ActionListener {
        fun onSettingsButtonPressed()
    }

    override fun updateView(view: View) {
        // If the layout has no settings button, nothing is updated.
        val settingsButton = view.findViewById<ImageButton>(R.id.booklibraryuiSettingsButton) ?: return
        // A null wrapper or a null provider both count as logged out.
        val isLoggedIn = signInStateProvider?.get()?.isLoggedIn ?: false

        if (isLoggedIn) {
            settingsButton.setTintColorFromResource(R.color.booklibraryuiColorAccent)
        } else {
            settingsButton.setTintColorFromResource(null)
        }

        // setOnClickListener replaces any earlier listener, so repeated updates do not stack click
        // handlers.
        settingsButton.setOnClickListener {
            actionListener.onSettingsButtonPressed()
        }
    }
}
