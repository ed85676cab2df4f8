package fi.selbenix.booksappui

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Raises the alerts from places that hold no Activity. Each one goes out as a local broadcast with
 * the matching AlertReceiver action, and the receiver of the open BooksAppActivity shows it.
 */
object AlertBroadcaster {
    fun entitlementsErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_ENTITLEMENTS_ERROR)

    fun bookOpeningEntitlementsErrorAlert(context: Context) =
        send(context, AlertReceiver.ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR)

    fun noAccessErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_NO_ACCESS_ERROR)

    fun offlineGracePeriodErrorAlert(context: Context) =
        send(context, AlertReceiver.ACTION_OFFLINE_GRACE_PERIOD_ERROR)

    private fun send(context: Context, action: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action))
    }
}
