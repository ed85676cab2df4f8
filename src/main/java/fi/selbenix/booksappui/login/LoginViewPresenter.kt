/*
 * Opens LoginActivity on request, but only once the content feed is READY, and lets automatic
 * prompts be switched off by a persisted dismissal flag.
 */
package fi.selbenix.booksappui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.common.Log

class LoginViewPresenter(
    private val context: Context,
    private val contentFeedState: ContentFeedState
) : LoginPresenter {
    private val preferences = preferences(context)

    fun presentLoginIfNeeded(activity: Activity) {
        // The flag is written by loginViewDismissed into the same preferences file. Once it is
        // true, only a direct presentLogin call can still open the screen.
        if (preferences.getBoolean("login_view_dismissed", false)) {
            Log.debug { "Login view has been dismissed, not showing again" }
            return
        }
        presentLogin(activity)
    }

    override fun presentLogin(activity: Activity) {
        if (contentFeedState.state != ContentFeedState.State.READY) {
            Log.debug { "App not ready yet, not showing login" }
            return
        }

        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
    }

    companion object {

        /**
         * Shared by the instance and loginViewDismissed so both read and write one file.
         */
        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("login_presenter_prefs", Context.MODE_PRIVATE)

        fun loginViewDismissed(context: Context) {
            preferences(context).edit().putBoolean("login_view_dismissed", true).apply()
        }
    }
}
