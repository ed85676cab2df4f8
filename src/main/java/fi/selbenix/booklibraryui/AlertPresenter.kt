package fi.selbenix.booklibraryui

import android.app.AlertDialog
import android.content.Context

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription

import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {
    /**
     * onComplete runs on every path, except when an ALWAYS_QUIT alert ends the process.
     */
    fun presentAlert(context: Context, preferencesName: String, alertDescription: AlertDescription?, onComplete: (() -> Unit)? = null) {
        val shared = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        if (alertDescription == null) {
            // No alert to present. Continue to next screen.
            Log.debug { "No alert to present." }
            onComplete?.invoke()
            return
        }

        // Builds with a versionCode above maxVersion never see the alert.
        val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val maxVersion = alertDescription.maxVersion
        // The key is per alert identifier, so each alert keeps its own last-shown time. A value of
        // 0 means never shown.
        val lastShownKey = "lastshown ${alertDescription.identifier}"
        val lastShownTime = shared.getLong(lastShownKey, 0)
        val now = Date().time

        // ALWAYS shows again only after 5 * 60 * 1000 = 300000 ms, that is five minutes, since it
        // was last shown.
        val shouldNag = alertDescription.nagType == AlertDescription.NagType.ALWAYS && now - lastShownTime > 5 * 60 * 1000
        val shouldShowOnce = alertDescription.nagType == AlertDescription.NagType.ONCE && lastShownTime == 0L
        // ALWAYS_QUIT ignores the stored time and shows every time.
        val shouldNagAndQuit = alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT

        // if alert is defined and not showing it (older versions);
        // continue to next screen
        if (maxVersion != null && currentVersion > maxVersion) {
            onComplete?.invoke()
        } else if (shouldNag || shouldShowOnce || shouldNagAndQuit) {
            // defined and should show it:
            // show the alert to the user and continue from there,
            // then store the current timestamp so we can use it later for comparison
            showAlert(context, alertDescription, onComplete)
            // The time is stored once the dialog is shown, not when the user answers it.
            shared.edit().putLong(lastShownKey, now).apply()
        } else {
            // alert defined, but shouldn't be displayed
            onComplete?.invoke()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, onComplete: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(alertDescription.title)
        // Titles keep the order of buttons, so which indexes back into buttons.
        val items = alertDescription.buttons.map { it.title }.toTypedArray()
        builder
            .setItems(items) { _, which ->
                val actionUrl = alertDescription.buttons[which].actionUrl
                actionUrl?.let {
                    CommonIntentLauncher.openUrl(it.toString(), context)
                }

                // Exit the app if needed
                if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                    // The process ends here, so onComplete is never reached.
                    exitProcess(0)
                }

                // continue to next screen
                onComplete?.invoke()
            }
            .setOnCancelListener {
                // Exit the app if needed
                if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                    exitProcess(0)
                }

                // continue to next screen
                onComplete?.invoke()
            }
        builder.create().show()
    }
}
