package fi.selbenix.booksappui.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import fi.selbenix.common.Log

/**
 * On start the View specified by `layout` is shown on **containerView**. When the first screen
 * of the app becomes visible, call [removeOverlay].
 *
 * To handle config changes (e.g. screen rotation) call [showOverlay] before the Activity is destroyed, and call
 * again from **onCreate()** in the re-created Activity.
 */
class LaunchOverlayController(activity: Activity, layout: Int, private val containerView: ViewGroup, private val hideContainerView: Boolean = false) {
    private val launchOverlay: View
    private var isVisible: Boolean = false
    private var animation: ViewPropertyAnimator? = null

    init {
        // Inflated with no parent so the same view can be added to containerView, removed after
        // fading and added again.
        launchOverlay = LayoutInflater.from(activity).inflate(layout, null)
        showOverlay()
    }

    fun showOverlay() {
        if (isVisible) {
            Log.debug { "already visible" }
            return
        }

        // The flag drops at the start of the fade, so showOverlay during the 500 ms fade is not
        // ignored.
        isVisible = true

        // Cancelling can still run onAnimationEnd, which removes the view and may hide the
        // container. That is why the parent check and visibility reset come after it.
        animation?.cancel()
        animation = null

        launchOverlay.alpha = 1.0f
        if (launchOverlay.parent == null) {
            containerView.addView(launchOverlay)
        }
        if (hideContainerView) {
            containerView.visibility = View.VISIBLE
        }
    }

    fun removeOverlay() {
        if (!isVisible) {
            Log.debug { "not visible" }
            return
        }

        isVisible = false

        animation = launchOverlay.animate()
                .setDuration(500)
                .alpha(0.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@LaunchOverlayController.animation = null
                        containerView.removeView(launchOverlay)
                        if (hideContainerView) {
                            containerView.visibility = View.INVISIBLE
                        }
                    }
                })
    }
}
