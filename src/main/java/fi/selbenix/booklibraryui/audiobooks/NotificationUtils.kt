/*
 * Registers the low-importance audiobook notification channel on Android O and later, and returns
 * the channel id from string resources so notifications can use the same id.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import fi.selbenix.booklibraryui.R

object NotificationUtils {
    fun configureNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, so on older versions nothing is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId(context),
                context.getString(R.string.audiobooksNotificationChannel),
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with an existing id does not create a duplicate channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun notificationChannelId(context: Context) = context.getString(R.string.audiobooks_notification_channel_id)
}
