/*
 * Shows a list of AlertDescription dialogs one after another, each only when its version limit and
 * nag rules call for it. presentAlerts takes the head of the list and recurses on the rest from
 * the dialog's completion callback. The next alert therefore appears only after the previous one
 * is answered, cancelled or skipped. The time each alert was last shown is kept in
 * SharedPreferences under a key built from its identifier.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {
    fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        // An empty list ends the chain.
        val alert = alerts.firstOrNull() ?: return

        // Uses the named preferences file when a name is given, otherwise the legacy preferences.
        val preferences = preferencesName?.let { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
            ?: AndroidVersionUtils.legacyPreferences(context)

        presentAlert(context, preferences, alert) {
            presentAlerts(context, alerts.drop(1), preferencesName)
        }
    }

    private fun presentAlert(context: Context, preferences: SharedPreferences, alert: AlertDescription, onComplete: () -> Unit) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = packageInfo.versionCode

        val maxVersion = alert.maxVersion
        val lastShownIdentifier = "lastshown ${alert.identifier}"
        val lastShown = preferences.getLong(lastShownIdentifier, 0)
        val now = Date().time
        // ALWAYS alerts repeat at most once per five minutes, which is 300000 ms: one shown at
        // time t stays hidden until now exceeds t + 300000.
        val needToShowAbout = (alert.nagType == AlertDescription.NagType.ALWAYS) && ((now - lastShown) > 5 * 60 * 1000)
        // ONCE alerts show only while no timestamp is stored, because 0 is the default read.
        val needToShowOnce = (alert.nagType == AlertDescription.NagType.ONCE) && (lastShown == 0L)
        val needToShowAlways = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // An alert whose modified time is later than its last showing reappears whatever its nag
        // type; with no modified date, 0 is compared instead.
        val needToShowModified = (alert.modified?.time ?: 0) > lastShown

        // An app version above maxVersion skips the alert before any nag rule is checked.
        if (maxVersion != null && versionCode > maxVersion) {
            onComplete()
        } else if (needToShowAbout || needToShowOnce || needToShowAlways || needToShowModified) {
            showAlert(context, alert, onComplete)
            // The timestamp is written when the dialog is shown, not when it is dismissed.
            preferences.edit().putLong(lastShownIdentifier, now).apply()
        } else {
            onComplete()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, onComplete: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(alertDescription.title)
        // Button titles become list items, and the tapped index selects the matching button's
        // actionUrl.
        builder.setItems(alertDescription.buttons.map { description -> description.title }.toTypedArray()) { _, which ->
            val actionUrl = alertDescription.buttons[which].actionUrl

            if (actionUrl != null) {
                CommonIntentLauncher.openUrl(actionUrl.toString(), context)
            }

            // ALWAYS_QUIT ends the process after the button's action, so onComplete and any later
            // alerts never run.
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }

            onComplete()
        }

        // Cancelling the dialog follows the same rule: quit for ALWAYS_QUIT, otherwise continue
        // the chain.
        builder.setOnCancelListener {
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }

            onComplete()
        }

        builder.create().show()
    }
}
