/*
 * Builds and shows modal error dialogs on a given activity, one function per error kind. Most
 * offer only an OK button that just dismisses, but the content fetch error ends the process. Two
 * functions use the platform AlertDialog wrapped in tryCatch, while the others use the AndroidX
 * one unwrapped.
 */
package fi.selbenix.booksappui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.tryCatch
import kotlin.system.exitProcess

object Alerts {
    /**
     * Both pressing OK and cancelling, for example with back, call exitProcess(0), so once this is
     * shown the app has no path to continue.
     */
    fun appContentFetchErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.app_content_fetch_error_title))
            .setPositiveButton(activity.getString(R.string.ok)) { dialog, which ->
                exitProcess(
                    0,
                )
            }
            .setOnCancelListener { exitProcess(0) }
            .create()
            .show()
    }

    fun entitlementsErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.entitlements_error_title))
            .setMessage(activity.getString(R.string.entitlements_error_message))
            .setPositiveButton(activity.getString(R.string.ok)) { dialog, which ->
                // Do nothing
            }
            .create()
            .show()
    }

    fun bookOpeningEntitlementsErrorAlert(activity: Activity) {
        // Building and showing run inside tryCatch, whose handling decides what happens if showing
        // the dialog throws.
        tryCatch {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setTitle(R.string.book_opening_entitlements_error_title)
            builder.setMessage(R.string.book_opening_entitlements_error_message)
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                // Do nothing
            }
            builder.show()
        }
    }

    fun noAccessErrorAlert(activity: Activity) {
        tryCatch {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setTitle(R.string.book_opening_no_access_title)
            builder.setMessage(R.string.book_opening_no_access_message)
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                // Do nothing
            }
            builder.show()
        }
    }

    /**
     * Like the entitlements alert, dismissal has no side effect; the message text alone informs
     * the user.
     */
    fun offlineGracePeriodErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.offline_grace_period_error_title))
            .setMessage(activity.getString(R.string.offline_grace_period_error_message))
            .setPositiveButton(activity.getString(R.string.ok)) { dialog, which ->
                // Do nothing
            }
            .create()
            .show()
    }
}
