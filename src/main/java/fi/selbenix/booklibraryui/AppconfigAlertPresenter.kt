/*
 * Shows the alert from an app configuration through AlertPresenter, which keeps its last-shown
 * times in a preferences file named after this class.
 */
package fi.selbenix.booklibraryui

import android.content.Context

import fi.selbenix.common.appconfig.Appconfig

object AppconfigAlertPresenter {
    fun presentAlert(context: Context, appconfig: Appconfig, onComplete: (() -> Unit)? = null) {
        AlertPresenter.presentAlert(context, "fi.selbenix.booklibraryui.AppconfigAlertPresenter", appconfig.alert, onComplete)
    }
}
