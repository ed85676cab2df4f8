/*
 * Starts the login flow from an Activity that the caller supplies.
 */
package fi.selbenix.booksappui.login

import android.app.Activity

interface LoginPresenter {
    fun presentLogin(activity: Activity)
}
