/*
 * Shows entitlement and access error dialogs on an activity in response to local broadcasts.
 * Construction registers a receiver with LocalBroadcastManager for four action strings, and each
 * received action is routed to the matching Alerts function. onDestroy must be called to
 * unregister it, so the activity is not held after it ends.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AlertReceiver(private val activity: Activity) {
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or one without an action, is ignored; actions outside the four
            // constants fall through the when with no effect.
            val action = intent?.action ?: return
            when (action) {
                AlertReceiver.ACTION_ENTITLEMENTS_ERROR -> Alerts.entitlementsErrorAlert(activity)
                AlertReceiver.ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR ->
                    Alerts.bookOpeningEntitlementsErrorAlert(
                        activity,
                    )

                AlertReceiver.ACTION_NO_ACCESS_ERROR -> Alerts.noAccessErrorAlert(activity)
                AlertReceiver.ACTION_OFFLINE_GRACE_PERIOD_ERROR ->
                    Alerts.offlineGracePeriodErrorAlert(
                        activity,
                    )
            }
        }
    }

    init {
        val intentFilter = IntentFilter(AlertReceiver.ACTION_ENTITLEMENTS_ERROR)
        intentFilter.addAction(AlertReceiver.ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR)
        intentFilter.addAction(AlertReceiver.ACTION_NO_ACCESS_ERROR)
        intentFilter.addAction(AlertReceiver.ACTION_OFFLINE_GRACE_PERIOD_ERROR)
        // Registration happens in the constructor, so each instance listens from creation until
        // onDestroy; two instances for one activity would show each alert twice.
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter)
    }

    fun onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Senders must use these exact strings as the intent action for the alert to appear.
     */
    companion object {
        const val ACTION_ENTITLEMENTS_ERROR: String = "com.suomalainen.android.AlertPresenter" +
            ".entitlementsError"
        const val ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR: String =
            "com.suomalainen.android.AlertPresenter" +
                ".bookOpeningEntitlementsError"
        const val ACTION_NO_ACCESS_ERROR: String =
            "com.suomalainen.android.AlertPresenter.noAccessError"
        const val ACTION_OFFLINE_GRACE_PERIOD_ERROR: String =
            "com.suomalainen.android.AlertPresenter" +
                ".offlineGracePeriodError"
    }
}
