/*
 * Builds the media-style playback notification for an audiobook without decoding the cover image
 * on the main thread. notification() loads the cover bitmap on backgroundExecutor, reusing a
 * one-entry cache when the path matches the previous call. It then switches to mainThreadExecutor
 * to assemble the notification and pass it to the completion. configure must run before the first
 * notification() call. The notification offers rewind, play or pause, and forward actions that
 * send intents to AudiobookPlayerService, while dismissing or cancelling it sends a stop media
 * button event.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.concurrent.Executor

object PlayingNotificationBuilder {

    /**
     * Both executors are lateinit, so calling notification() before configure() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    fun configure(mainThreadExecutor: Executor, backgroundExecutor: Executor) {
        PlayingNotificationBuilder.mainThreadExecutor = mainThreadExecutor
        PlayingNotificationBuilder.backgroundExecutor = backgroundExecutor
    }

    /**
     * A single-entry cache shared by every call and written from the background executor. It also
     * keeps a null bitmap, so an undecodable file is not decoded again while the path stays the
     * same.
     */
    private var cachedBitmapHolder: CachedBitmapHolder? = null

    fun notification(
        context: Context,
        metadata: AudiobookPresentationMetadata,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
        completion: (Notification) -> Unit
    ) {
        backgroundExecutor.execute {
            // The cache is read once into a local so the path check and the bitmap use see the
            // same holder, even if another call replaces it meanwhile.
            val cachedBitmapHolderValue = cachedBitmapHolder

            val path = metadata.coverImageFile.absolutePath

            val bitmap: Bitmap?

            if (cachedBitmapHolderValue != null && cachedBitmapHolderValue.path == path) {
                bitmap = cachedBitmapHolderValue.bitmap
            } else {
                // decodeFile returns null when the file is missing or not decodable. The
                // notification is then built without a large icon.
                bitmap = BitmapFactory.decodeFile(path)
                cachedBitmapHolder = CachedBitmapHolder(bitmap, path)
            }

            // The bitmap is captured here, so later cache replacements do not affect this
            // notification.
            mainThreadExecutor.execute {
                completion(
                    buildNotification(
                        context,
                        metadata,
                        mediaSession,
                        isPlaying,
                        bitmap
                    )
                )
            }
        }
    }

    private fun buildNotification(
        context: Context,
        metadata: AudiobookPresentationMetadata,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
        coverArt: Bitmap?
    ): Notification {
        val builder =
            NotificationCompat.Builder(context, NotificationUtils.notificationChannelId(context))
        builder.setContentTitle(metadata.info.title)
        builder.setContentText(metadata.info.author)
        builder.setLargeIcon(coverArt)
        // A blank group key leaves the notification ungrouped.
        val groupKey = context.getString(R.string.audiobooks_notification_group_key)
        if (groupKey.isNotBlank()) {
            builder.setGroup(groupKey)
        }

        val contentIntent =
            Intent(context, AudiobookPlayerActivity::class.java).apply {
                putExtra("guid", metadata.guidString)
                // These flags bring an existing player activity to the top and reuse it instead of
                // stacking a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        // The request code comes from the current time truncated to Int. Because Android ignores
        // extras when matching PendingIntents, a fresh code stops an older PendingIntent with a
        // stale guid from being reused.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                contentIntent,
                AndroidVersionUtils.immutableFlag()
            )
        )

        // Swiping the notification away sends a stop media button event through
        // MediaButtonReceiver.
        val deleteIntent =
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        builder.setDeleteIntent(deleteIntent)

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSmallIcon(R.drawable.ic_audiobook_notification)

        val rewindAction =
            NotificationCompat.Action(
                R.drawable.audiobooks_notification_rewind,
                context.getString(R.string.audiobooksRewind),
                pendingIntentForAction(context, NotificationAction.REWIND)
            )
        val forwardAction =
            NotificationCompat.Action(
                R.drawable.audiobooks_notification_forward,
                context.getString(R.string.audiobooksForward),
                pendingIntentForAction(context, NotificationAction.FORWARD)
            )
        val playPauseNotificationAction: NotificationCompat.Action
        // Only one of play or pause is shown, so the button always offers the opposite of the
        // current state.
        if (isPlaying) {
            playPauseNotificationAction =
                NotificationCompat.Action(
                    R.drawable.audiobooks_notification_pause,
                    context.getString(R.string.audiobooksPause),
                    pendingIntentForAction(context, NotificationAction.PAUSE)
                )
        } else {
            playPauseNotificationAction =
                NotificationCompat.Action(
                    R.drawable.audiobooks_notification_play,
                    context.getString(R.string.audiobooksPlay),
                    pendingIntentForAction(context, NotificationAction.PLAY)
                )
        }
        // The order of these actions matters: setShowActionsInCompactView(0, 1, 2) below refers to
        // rewind, play/pause and forward by these indices.
        builder.addAction(rewindAction)
        builder.addAction(playPauseNotificationAction)
        builder.addAction(forwardAction)

        // Linking the session token lets the system media controls attach to this session.
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
        )

        return builder.build()
    }

    /**
     * Builds a notification with only its channel set, for use when the service is being stopped.
     */
    fun dummyNotificationForServiceStop(context: Context): Notification {
        return NotificationCompat.Builder(
            context,
            NotificationUtils.notificationChannelId(context)
        ).build()
    }

    private fun pendingIntentForAction(
        context: Context,
        notificationAction: NotificationAction
    ): PendingIntent {
        // The service receives the enum's toString() as the intent action. Each call gets its own
        // time-based request code, as with the content intent.
        val intent = Intent(context, AudiobookPlayerService::class.java)
        intent.action = notificationAction.toString()
        return PendingIntent.getService(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            AndroidVersionUtils.immutableFlag()
        )
    }

    /**
     * Pairs a decoded bitmap with the file path it came from, so a cache hit requires an exact
     * path match.
     */
    private data class CachedBitmapHolder(
        val bitmap: Bitmap?,
        val path: String
    )
}
