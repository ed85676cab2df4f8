/*
 * Runs audiobook playback as a media browser service. Controller commands arrive through the media
 * session and turn into play, pause, seek, skip and custom actions on an AudiobookAudioPlayer.
 * Player callbacks come back through audioPlayerListener and update playback state, metadata, the
 * notification and analytics. Audio focus and phone calls arrive through
 * AudiobookPlayerFocusManager and pause or resume playback. A network failure either waits for a
 * connection and then resumes, or is sent to controllers as a session event. The custom
 * "startplayback" action must load a book first, because play() returns false while no book
 * metadata is set.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import kotlin.system.exitProcess

/**
 * Session event names and bundle keys shared with controllers. The service body writes the same
 * strings as literals, so a change here must be repeated there.
 */
const val EVENT_CONNECTION_UPDATE = "connectionupdate"
const val EVENT_PERMANENT_PLAYER_ERROR = "drmerror"
const val KEY_METADATA = "audiobook"
const val KEY_TOC = "toc"
const val KEY_PLAYBACK_SPEED = "playbackspeed"
const val KEY_CONNECTION_AVAILABLE = "connectionavailable"
const val KEY_CONNECTION_ERROR_REASON = "connectionerrorreason"
const val KEY_EXCEPTION = "exception"
const val KEY_STATE_CONTEXT = "statecontext"
const val KEY_TRACK_NUMBER = "tracknumber"
const val KEY_TRACK_POSITION = "trackposition"
const val KEY_EXTRA_CONTEXT = "extracontext"
const val KEY_ERROR_SOURCE = "errorsource"
const val KEY_START_PLAYBACK = "startplayback"

/**
 * The root returned to every browser client; it has no children.
 */
private const val EMPTY_MEDIA_ROOT_ID = "audiobooks_empty_root_id"

/**
 * Interval of the progress tick; updatePositionEventHandler posts the same 1000 ms.
 */
private const val EVENT_SEND_INTERVAL_MS = 1000L

/**
 * Position below which rewinding music goes to the previous track instead of restarting the
 * current one; rewind compares against the same 2000.
 */
private const val MUSIC_REWIND_SKIP_THRESHOLD_MS = 2000L

class AudiobookPlayerService : MediaBrowserServiceCompat() {
    /**
     * Fixed once per service instance from the clock at creation. startForeground, notify and
     * cancel all use this one id, so each call replaces or removes the same notification.
     */
    internal val notificationId = System.currentTimeMillis().toInt()
    internal var notificationManager: NotificationManager? = null
    /**
     * True from a foreground build request until the notification callback has called
     * startForeground. stop() reads it to complete a foreground start that is still pending.
     */
    internal var waitingForStartForeground = false
    /**
     * Drives the once-per-second progress tick; it is cleared whenever playback ends, errors or
     * stops.
     */
    private var continuousPositionEventHandler = AndroidVersionUtils.currentLooperHandler()
    /**
     * For music, analytics switch to per-track events, and rewind and forward become track skips.
     */
    private val isPlayingMusic: Boolean
        get() = audiobookMetadata?.info?.isMusic == true

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    internal lateinit var audioPlayer: AudiobookAudioPlayer
    private var tocUpdateDisposable: Disposable? = null
    private lateinit var audioFocusManager: AudiobookPlayerFocusManager
    private var analyticsEventBroadcaster: PlayerAnalyticsEventBroadcaster? = null
    private lateinit var playbackConnectionMonitor: PlaybackConnectionMonitor

    private var audiobookLibrary: AudiobookLibrary? = null
    private var audiobookMetadata: AudiobookPresentationMetadata? = null
    /**
     * The last state pushed to the session. Progress ticks compare against it, and the permanent
     * end event reads it instead of asking the player.
     */
    private var latestPlaybackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo? = null
    private var connectionErrorDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()

        Log.debug { "" }

        audioPlayer = AudiobookAudioPlayer(
            this,
            resources.getInteger(R.integer.audiobooks_skip_duration)
        )

        // Create a MediaSessionCompat
        mediaSession = MediaSessionCompat(this, "AudiobookPlayerService").apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // The callback handles calls from media controllers
            setCallback(mediaSessionCallback)

             // These actions are advertised in every state the builder produces, because
             // setPlaybackState later changes only the state, position, speed and extras.
             stateBuilder = PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )

            // Set an initial PlaybackState with ACTION_PLAY and ACTION_PLAY_PAUSE, so media buttons can start the player
            setPlaybackState(stateBuilder.build())

            // Inside apply, this refers to the session, so its token is registered with the
            // browser service and connecting clients reach this session.
            setSessionToken(this.sessionToken)
        }

        // The player listener is attached only after the session and state builder exist, because
        // its callbacks write into them.
        audioPlayer.listener = audioPlayerListener

        audioFocusManager = audiobookPlayerFocusManager()

        audiobookLibrary = AudiobookLibraryProvider.library
        playbackConnectionMonitor = PlaybackConnectionMonitor(NetworkStateProvider(this, true))

        // Only a regained connection is announced here; the lost-connection event comes from
        // waitForConnectionOrSendError, together with its reason.
        connectionDisposable = playbackConnectionMonitor.connectionListener.subscribeBy {
            if (it) {
                val connectionBundle = Bundle().apply {
                    putBoolean("connectionavailable", it)
                }

                sendSessionEvent("connectionupdate", connectionBundle)
            }
        }
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Log.debug("Parent id: $parentId")
        // The empty root answers with null children and any other id gets an empty list, so
        // nothing is browsable.
        if (parentId == "audiobooks_empty_root_id") {
            result.sendResult(null)
            return
        }

        result.sendResult(ArrayList<MediaBrowserCompat.MediaItem>())
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot {
        // Every client gets the same root, whatever its package or hints.
        return MediaBrowserServiceCompat.BrowserRoot("audiobooks_empty_root_id", null)
    }

    // Notification actions are handled here, intents without one go to the media session
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification actions call the service methods directly and bypass userInteractionFunnel,
        // so they do not cancel a pending wait for a connection.
        when (NotificationAction.fromString(intent?.action)) {
            NotificationAction.PLAY -> play()
            NotificationAction.PAUSE -> pause()
            NotificationAction.REWIND -> rewind()
            NotificationAction.FORWARD -> forward()
            null -> MediaButtonReceiver.handleIntent(mediaSession, intent)
            else -> Unit
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Release playback resources, then end the process
        stop()
        exitProcess(0)
    }

    override fun onDestroy() {
        Log.debug { "" }

        tocUpdateDisposable?.dispose()
        mediaSession.setMediaButtonReceiver(null)

        audioPlayer.release()

        notificationManager?.cancel(notificationId)
        connectionErrorDisposable?.dispose()
        connectionErrorDisposable = null
        connectionDisposable?.dispose()
        connectionDisposable = null

        playbackConnectionMonitor.onDestroy()
        mediaSession.release()

        super.onDestroy()
    }

    /**
     * Every controller command goes through userInteractionFunnel, so each one first cancels any
     * automatic resume after reconnect.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() = userInteractionFunnel(UserAction.Play)
        override fun onStop() = userInteractionFunnel(UserAction.Stop)
        override fun onPause() = userInteractionFunnel(UserAction.Pause)
        override fun onSkipToPrevious() = userInteractionFunnel(UserAction.SkipToPrevious)
        override fun onSkipToNext() = userInteractionFunnel(UserAction.SkipToNext)
        override fun onRewind() = userInteractionFunnel(UserAction.Rewind)
        override fun onFastForward() = userInteractionFunnel(UserAction.FastForward)
        override fun onSeekTo(pos: Long) = userInteractionFunnel(UserAction.SeekTo(pos))
        override fun onCustomAction(action: String?, extras: Bundle?) = userInteractionFunnel(UserAction.CustomAction(action, extras))
        override fun onSkipToQueueItem(id: Long) = userInteractionFunnel(UserAction.SkipToQueueItem(id))
    }

    private fun userInteractionFunnel(action: UserAction) {
        Log.debug { action.toString() }
        // A user action overrides a pending resume after reconnect: the subscription is dropped
        // and the monitor stops waiting.
        connectionErrorDisposable?.dispose()
        connectionErrorDisposable = null
        playbackConnectionMonitor.stopWaitingForConnection()
        // Previous and next behave exactly like rewind and fast forward. A queue item id is
        // truncated to an Int track index.
        when (action) {
            is UserAction.Play -> play()
            is UserAction.Stop -> stop()
            is UserAction.Pause -> pause()
            is UserAction.SkipToPrevious, is UserAction.Rewind -> rewind()
            is UserAction.SkipToNext, is UserAction.FastForward -> forward()
            is UserAction.SeekTo -> seekTo(action.position)
            is UserAction.CustomAction -> customAction(action.action, action.extras)
            is UserAction.SkipToQueueItem -> changeToTrack(action.id.toInt())
        }
    }

    private fun startPlayback(extras: Bundle) {
        // Closes the analytics session of whatever was playing before the new book replaces it.
        audioPlayer.playbackStateInfoSync()?.let {
            sendPlaybackEndedEvent(it)
        }

        // The extras must carry the metadata parcel, or this throws; customAction sets the class
        // loader first so the parcel can be read. Missing number keys read as 0.
        val audiobookMetadata = extras.getParcelable<AudiobookPresentationMetadata>("audiobook")!!
        val trackNumber = extras.getInt("tracknumber")
        val trackPosition = extras.getLong("trackposition")
        val playbackSpeed = extras.getFloat("playbackspeed")

        val library = this.audiobookLibrary
        // Each lookup below logs, reports and returns on failure, which leaves the previous book's
        // metadata and TOC subscription in place.
        if (library == null) {
            startPlaybackError("Could not get library when starting playback for book", audiobookMetadata.guidString)
            return
        }

        val parsedGuid = Guid.newGuid(audiobookMetadata.guidString)
        if (parsedGuid == null) {
            startPlaybackError("Could not create guid when starting playback for book", audiobookMetadata.guidString)
            return
        }

        val audiobook = library.audiobook(parsedGuid)
        if (audiobook == null) {
            startPlaybackError("Could not get audiobook when starting playback for book", parsedGuid.toString())
            return
        }

        val toc = audiobook.latestToc
        if (toc == null) {
            startPlaybackError("Could not get TOC when starting playback for book", parsedGuid.toString())
            return
        }

        // Only one TOC subscription is kept, and tocUpdated still checks the guid against the
        // current metadata.
        tocUpdateDisposable?.dispose()
        tocUpdateDisposable = audiobook.tocUpdate.subscribeBy {
            tocUpdated(parsedGuid, it)
        }

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        analyticsEventBroadcaster = PlayerAnalyticsEventBroadcaster(this, audiobookMetadata.guidString)

        // Must be set before preparation completes, because play() returns false while the
        // metadata is null.
        this.audiobookMetadata = audiobookMetadata

        // Playback starts only after preparation succeeds; if it fails, the metadata stays set but
        // nothing plays.
        audioPlayer.prepareAudiobook(toc, trackNumber, trackPosition, playbackSpeed).success {
            play()
        }
    }

    private fun startPlaybackError(message: String, guid: String?) {
        Log.error { message }
        RichieErrorReporting.sendErrorReport(message, "Extra info", mapOf("GUID" to guid))
    }

    private fun waitForConnectionOrSendError(exception: Throwable, errorSource: AudiobookAudioPlayer.ErrorSource, extraContext: HashMap<String, String>?) {
        val playerExceptionDescription = when (errorSource) {
            AudiobookAudioPlayer.ErrorSource.PLAYER -> "Player"
            AudiobookAudioPlayer.ErrorSource.PLAYER_SETUP -> "Player setup"
        }

        // Network failures wait for a connection and then call play() again; any other reason is
        // reported as a permanent error and nothing resumes. For example, NO_NETWORK sends
        // connectionupdate with connectionavailable false and connectionerrorreason NO_NETWORK.
        when (val errorReason = playbackConnectionMonitor.errorReason(exception)) {
            PlaybackConnectionMonitor.ErrorReason.NO_NETWORK,
            PlaybackConnectionMonitor.ErrorReason.NETWORK_ERROR -> {
                // Replaces any earlier wait, so only one resume can fire.
                connectionErrorDisposable?.dispose()
                connectionErrorDisposable = playbackConnectionMonitor.waitForConnection().subscribeBy {
                    connectionErrorDisposable = null
                    play()
                }

                val errorBundle = Bundle().apply {
                    putBoolean("connectionavailable", false)
                    putString("connectionerrorreason", errorReason.name)
                }

                sendSessionEvent("connectionupdate", errorBundle, exception, playerExceptionDescription, extraContext)
            }
            else -> {
                sendSessionEvent("drmerror", Bundle(), exception, playerExceptionDescription, extraContext)
            }
        }
    }

    private fun sendSessionEvent(
        event: String,
        bundle: Bundle,
        exception: Throwable? = null,
        errorSourceDescription: String? = null,
        extraContext: HashMap<String, String>? = null
    ) {
        // The first attempt sends the original exception. If putting or sending it throws, the
        // retry puts a plain Exception that carries only the message, or an empty message when
        // there is none.
        try {
            bundle.putSerializable("exception", exception)
            bundle.putString("errorsource", errorSourceDescription)
            bundle.putSerializable("extracontext", extraContext)
            mediaSession.sendSessionEvent(event, bundle)
        } catch (e: Throwable) {
            bundle.putSerializable("exception", Exception(exception?.message ?: ""))
            bundle.putString("errorsource", errorSourceDescription)
            bundle.putSerializable("extracontext", extraContext)
            mediaSession.sendSessionEvent(event, bundle)
        }
    }

    /**
     * Pauses when audio is about to become noisy. It is registered when play succeeds and
     * unregistered on pause, stop and permanent error.
     */
    private val becomingNoisyReceiver =
        object : BroadcastReceiver() {
            // Ensure receiver is not registered twice, by forcing it to go through register/unregister
            private var isRegistered = false

            override fun onReceive(context: Context, intent: Intent) {
                pause()
            }

            fun register() {
                if (!isRegistered) {
                    this@AudiobookPlayerService.registerReceiver(
                        this,
                        IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                    )
                    isRegistered = true
                }
            }

            fun unregister() {
                if (isRegistered) {
                    this@AudiobookPlayerService.unregisterReceiver(this)
                    isRegistered = false
                }
            }
        }

    /**
     * Ends the old track's analytics session with TRACK_WILL_CHANGE, and onNewTrack then starts
     * the next one with TRACK_DID_CHANGE. The two are called in that order around a track change.
     */
    internal fun onTrackWillChange(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.TRACK_WILL_CHANGE)
    }

    internal fun onNewTrack() {
        sendPlaybackStartedEvent(AudiobookPlayerStateContext.TRACK_DID_CHANGE)
        updateMetadata()
    }

    private fun audiobookPlayerFocusManager(): AudiobookPlayerFocusManager {
        return AudiobookPlayerFocusManager(
            this,
            audioFocusManagerListener
        )
    }

    /**
     * focusLossReason being null means focus is held. A transient loss or phone call pauses
     * without abandoning focus and remembers whether playback was running. A permanent loss
     * pauses, abandons focus and forgets any pending resume. Example: a ring during playback sets
     * resumeOnFocusRegain to true; when the call goes idle, a gain arrives with focusGranted
     * false, hasFocus is false so the early return is skipped, and play() resumes.
     */
    private val audioFocusManagerListener = object : AudiobookPlayerFocusManager.Listener {
        private val hasFocus get() = focusLossReason == null
        private var focusLossReason: AudiobookPlayerFocusManager.LossReason? = null
        var resumeOnFocusRegain = false

        override fun onDidGainFocus(focusGranted: Boolean) {
            Log.debug { "Focus granted: $focusGranted" }
            // A denied request while focus is still held changes nothing
            if (hasFocus && !focusGranted) {
                Log.debug { "Already has focus." }
                return
            }

            // Any other focus change means focus is held again
            focusLossReason = null

            // Resume only if playback was running when focus was lost transiently
            Log.debug { "Will try to resume: $resumeOnFocusRegain" }
            if (resumeOnFocusRegain) {
                // The flag is cleared only when play() obtains focus, so a refused request keeps
                // the resume pending for the next gain.
                if (play()) {
                    resumeOnFocusRegain = false
                }
            }
        }

        override fun onDidLoseFocus(reason: AudiobookPlayerFocusManager.LossReason) {
            Log.debug { reason.toString() }

            // A second loss while focus is already lost, such as off-hook after a ring, is
            // ignored, so the first reason and its resume decision stand.
            if (!hasFocus) {
                Log.debug { "Not handling focus loss when we already don't have focus" }
                return
            }

            when (reason) {
                AudiobookPlayerFocusManager.LossReason.PHONE_RING,
                AudiobookPlayerFocusManager.LossReason.PHONE_OFFHOOK,
                AudiobookPlayerFocusManager.LossReason.FOCUS_TRANSIENT -> {
                    // The resume flag is set inside the success callback of the state query, not
                    // synchronously; focusLossReason below is set right away.
                    this@AudiobookPlayerService.playbackStateInfo().success {
                        resumeOnFocusRegain = it.state == PlaybackStateCompat.STATE_PLAYING
                    }
                    // Focus is kept so that the system can return it through a gain callback.
                    this@AudiobookPlayerService.pause(false)
                }
                AudiobookPlayerFocusManager.LossReason.FOCUS -> {
                    resumeOnFocusRegain = false
                    this@AudiobookPlayerService.pause(true)
                }
                else -> Unit
            }

            focusLossReason = reason
        }
    }

    private val audioPlayerListener = object : AudiobookAudioPlayer.Listener {
        override fun onDidStartBuffering() {
            // Buffering counts as an end of playback for analytics; onDidEndBuffering starts a new
            // session only if playback resumed.
            sendPlaybackEndedEvent()
        }

        override fun onDidEndBuffering(isPlaying: Boolean) {
            if (isPlaying) {
                sendPlaybackStartedEvent()
            }
        }

        override fun onTrackWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
            onTrackWillChange(playbackStateInfo)
        }

        override fun onTrackDidComplete(nextTocEntry: TocEntry) {
            onNewTrack()
        }

        override fun onBookWillComplete(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?) {
            sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.BOOK_WILL_COMPLETE)
        }

        override fun onBookDidComplete() {
            // At book end, focus is given up, the session is deactivated so later state pushes
            // skip the notification, BOOK_DID_COMPLETE is published and the notification is
            // removed.
            audioFocusManager.abandonAudioFocus()
            mediaSession.isActive = false
            updatePlaybackState(AudiobookPlayerStateContext.BOOK_DID_COMPLETE)
            updateMetadata()
            stopForeground(true) 
            notificationManager?.cancel(notificationId)

            // The service stops itself only when the player reports that it can no longer play.
            if (!audioPlayer.isPlayable) {
                stop()
            }
        }

        override fun onDidResetDueToError(e: Exception, lastPlaybackState: AudiobookAudioPlayer.PlaybackStateInfo?) {
            // Stops the progress tick and reports the last known position as paused, so analytics
            // receives an end event.
            continuousPositionEventHandler.removeCallbacksAndMessages(null)
            lastPlaybackState?.copy(state = PlaybackStateCompat.STATE_PAUSED)?.let {
                sendPlaybackEndedEvent(it)
            }
        }

        override fun onDidUpdatePlaybackState(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
            setPlaybackState(playbackStateInfo)
            setMetadata(playbackStateInfo)
        }

        override fun onPermanentPlayerError(
            exception: Throwable,
            playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo?,
            errorSource: AudiobookAudioPlayer.ErrorSource,
            extraContext: HashMap<String, String>?
        ) {
            // Runs first; a resume it schedules goes through play(), which requests the focus
            // abandoned below again.
            waitForConnectionOrSendError(exception, errorSource, extraContext)
            continuousPositionEventHandler.removeCallbacksAndMessages(null)
            audioFocusManager.abandonAudioFocus()
            becomingNoisyReceiver.unregister()

            stopForeground(false) // Keep the notification, but let it be dismissed

            // Without state info, the session keeps its previous state.
            playbackStateInfo?.let {
                setPlaybackState(it)
                setMetadata(it)
                sendPlaybackEndedEvent(it)
            }
        }
    }

    internal fun playbackStateInfo(): Single<AudiobookAudioPlayer.PlaybackStateInfo> {
        return audioPlayer.playbackStateInfo()
    }

    private fun tocUpdated(guid: Guid, toc: Toc) {
        // Updates whose guid differs from the current book are dropped.
        if (audiobookMetadata?.guidString != guid.toString()) {
            return
        }

        audioPlayer.updateToc(toc)
    }

    internal fun play(): Boolean {
        // Without loaded book metadata nothing plays. The return value reports only whether focus
        // was granted; the player's own result arrives later through success.
        val audiobookMetadata = this.audiobookMetadata ?: return false
        if (audioFocusManager.requestAudioFocus()) {
            audioPlayer.play().success {
                mediaSession.isActive = true
                becomingNoisyReceiver.register()
                sendPlaybackStartedEvent()
                updateMetadata()

                // Starts this service as a foreground service with an action-less intent;
                // buildNotification then calls startForeground once the notification is ready.
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, AudiobookPlayerService::class.java)
                )
                buildNotification(audiobookMetadata, isPlaying = true, shouldStartForeground = true)
            }
            return true
        }
        return false
    }

    private fun stop() {
        audioFocusManager.abandonAudioFocus()
        // Publishes the last saved state as STATE_NONE and closes analytics from it, rather than
        // from the player.
        sendPlaybackEndedPermanentlyEvent()

        audioPlayer.stop()
        mediaSession.isActive = false
        becomingNoisyReceiver.unregister()

        // A foreground start requested by play() may still be pending. Android requires
        // startForeground after startForegroundService, so a placeholder notification satisfies
        // that before the service stops.
        if (waitingForStartForeground) {
            startForeground(notificationId, PlayingNotificationBuilder.dummyNotificationForServiceStop(this))
        }
        stopSelf()

        stopForeground(true)
        notificationManager?.cancel(notificationId)
        notificationManager = null
    }

    internal fun pause(shouldAbandonFocus: Boolean = true) {
        // Transient losses pass false, so focus stays held and the system's gain callback can
        // resume playback.
        if (shouldAbandonFocus) {
            audioFocusManager.abandonAudioFocus()
        }
        audioPlayer.pause().success {
            becomingNoisyReceiver.unregister()
            sendPlaybackEndedEvent()
            // Leaves the foreground state but keeps the notification.
            stopForeground(false)
        }
    }

    private fun rewind() {
        // For music, rewinding within the first 2000 ms goes to the previous track; otherwise it
        // restarts the current track. At 1500 ms it skips back, and at 45000 ms it seeks to 0. For
        // books, it skips backward by the skip duration given to the player.
        if (isPlayingMusic) {
            playbackStateInfo().success {
                if (it.position < 2000) {
                    skipCurrentTrackWithOffset(-1)
                } else {
                    seekTo(0)
                }
            }
        } else {
            sendPlaybackEndedEvent()
            audioPlayer.skipBackward().success {
                sendPlaybackStartedEvent()
            }
        }
    }

    private fun forward() {
        if (isPlayingMusic) {
            // For music, forward always moves to the next track.
            skipCurrentTrackWithOffset(1)
        } else {
            sendPlaybackEndedEvent()
            audioPlayer.skipForward().success {
                sendPlaybackStartedEvent()
            }
        }
    }

    private fun seekTo(position: Long) {
        // Ends the analytics session at the old position, then starts a new one at the new
        // position once the seek succeeds.
        sendPlaybackEndedEvent()
        audioPlayer.seekTo(position).success {
            sendPlaybackStartedEvent()
        }
    }

    private fun customAction(action: String?, extras: Bundle?) {
        if (extras == null) {
            return
        }
        // Lets parcelables in the extras, such as the book metadata, be read with this service's
        // class loader.
        extras.classLoader = this.classLoader

        // Action names reuse KEY_PLAYBACK_SPEED and KEY_START_PLAYBACK; unknown actions are
        // ignored.
        when (action) {
            "playbackspeed" -> {
                val speed = extras.getFloat("playbackspeed")
                audioPlayer.setPlaybackSpeed(speed)
                    .success {
                        updatePlaybackState()
                    }
            }

            "startplayback" -> startPlayback(extras)
        }
    }

    private fun changeToTrack(trackIndex: Int) {
        // If the current state cannot be read, the track still changes but no TRACK_WILL_CHANGE
        // event is sent. Because of always, onNewTrack runs whether the change succeeds or fails.
        updatePlaybackState().subscribeBy(
            onError = {
                audioPlayer.changeToTrack(trackIndex).always { _, _ ->
                    onNewTrack()
                }
            },
            onSuccess = {
                onTrackWillChange(it)
                audioPlayer.changeToTrack(trackIndex).always { _, _ ->
                    onNewTrack()
                }
            }
        )
    }

    private fun skipCurrentTrackWithOffset(offset: Int) {
        // Clamped only from below: index 0 with offset -1 gives 0, which restarts the first track,
        // and the upper end is left to changeToTrack. Events fire only after a successful change,
        // using the state read before it.
        updatePlaybackState().success { state ->
            val newTrackIndex = MathUtils.clamp(
                state.currentTocEntryIndex.toInt() + offset,
                0,
                Int.MAX_VALUE
            )
            audioPlayer.changeToTrack(newTrackIndex).success {
                onTrackWillChange(state)
                onNewTrack()
            }
        }
    }

    private fun sendPlaybackStartedEvent(context: AudiobookPlayerStateContext? = null) {
        playbackStateInfo().success {
            if (isPlayingMusic) {
                analyticsEventBroadcaster?.sendTrackPlaybackStarted(it.guid?.toString(), it.position)
            } else {
                analyticsEventBroadcaster?.sendPlaybackStarted(it.position)
            }
            updatePositionEventHandler()
            setPlaybackState(it, context = context)
        }
    }

    private fun sendPlaybackProgressEvent() {
        playbackStateInfo().success {
            if (isPlayingMusic) {
                analyticsEventBroadcaster?.sendTrackPlaybackProgress(it.guid?.toString(), it.position)
            } else {
                analyticsEventBroadcaster?.sendPlaybackProgress(it.position)
            }
            updatePositionEventHandler()

            // A progress tick republishes only when state, track, speed or duration has changed,
            // and it never rebuilds the notification; a change of position alone is not pushed.
            if (it.state == latestPlaybackStateInfo?.state &&
                it.currentTocEntryIndex == latestPlaybackStateInfo?.currentTocEntryIndex &&
                it.speed == latestPlaybackStateInfo?.speed &&
                it.duration == latestPlaybackStateInfo?.duration
            ) {
                return@success
            }

            setPlaybackState(it, updateNotification = false)
        }
    }

    private fun updatePositionEventHandler() {
        // Clearing first keeps at most one tick pending. Each tick reschedules itself, so ticks
        // continue until an end event, error or stop clears the handler.
        continuousPositionEventHandler.removeCallbacksAndMessages(null)
        continuousPositionEventHandler.postDelayed(1000) { sendPlaybackProgressEvent() }
    }

    private fun sendEvent(it: AudiobookAudioPlayer.PlaybackStateInfo, context: AudiobookPlayerStateContext?) {
        if (isPlayingMusic) {
            analyticsEventBroadcaster?.sendTrackPlaybackEnded(it.guid?.toString(), it.position)
        } else {
            analyticsEventBroadcaster?.sendPlaybackEnded(it.position)
        }

        continuousPositionEventHandler.removeCallbacksAndMessages(null)
        setPlaybackState(it, context = context)
    }

    private fun sendPlaybackEndedEvent(
        playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo? = null,
        context: AudiobookPlayerStateContext? = null
    ) {
        // Uses the supplied state when the caller already has it, such as a state captured before
        // a track change; otherwise it asks the player.
        if (playbackStateInfo != null) {
            sendEvent(playbackStateInfo, context)
        } else {
            playbackStateInfo().success {
                sendEvent(it, context)
            }
        }
    }

    private fun sendPlaybackEndedPermanentlyEvent() {
        // Reads the saved state and then clears it, so a second call only logs a warning.
        val lastInfo = latestPlaybackStateInfo
        if (lastInfo == null) {
            Log.warn { "No saved playback state info" }
            return
        }
        setPlaybackState(lastInfo.copy(state = PlaybackStateCompat.STATE_NONE))
        analyticsEventBroadcaster?.sendPlaybackEnded(lastInfo.position)

        latestPlaybackStateInfo = null
        continuousPositionEventHandler.removeCallbacksAndMessages(null)
    }

    private fun updatePlaybackState(context: AudiobookPlayerStateContext? = null): Single<AudiobookAudioPlayer.PlaybackStateInfo> {
        return playbackStateInfo().success {
            setPlaybackState(it, context = context)
        }
    }

    private fun updateMetadata() {
        playbackStateInfo().success {
            setMetadata(it)
        }
    }

    private fun setPlaybackState(
        playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo,
        updateNotification: Boolean = true,
        context: AudiobookPlayerStateContext? = null
    ) {
        stateBuilder.setState(playbackStateInfo.state, playbackStateInfo.position.toLong(), playbackStateInfo.speed)

        // Extras are replaced on every push, so a context marks only the single state it is sent
        // with; AudiobookPlayerListener reads it under the same key.
        context?.let {
            val extras = Bundle().apply {
                putParcelable("statecontext", it)
            }
            stateBuilder.setExtras(extras)
        } ?: stateBuilder.setExtras(null)

        mediaSession.setPlaybackState(stateBuilder.build())

        if (updateNotification) {
            updateNotification(playbackStateInfo)
        }
        latestPlaybackStateInfo = playbackStateInfo
    }

    private fun setMetadata(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        val metadata = MediaMetadataCompat.Builder()
            .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, audiobookMetadata?.info?.author)
            .putText(MediaMetadataCompat.METADATA_KEY_TITLE, audiobookMetadata?.info?.title)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playbackStateInfo.duration.toLong())
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playbackStateInfo.currentTocEntryIndex)
            .build()

        mediaSession.setMetadata(metadata)
    }

    private fun updateNotification(playbackStateInfo: AudiobookAudioPlayer.PlaybackStateInfo) {
        // Skipped while the session is inactive, which keeps a cancelled notification from
        // reappearing after stop or book end.
        if (!mediaSession.isActive) {
            return
        }
        val audiobookMetadata = audiobookMetadata ?: return

        buildNotification(
            audiobookMetadata,
            isPlaying = playbackStateInfo.state == PlaybackStateCompat.STATE_PLAYING,
            shouldStartForeground = false
        )
    }

    private fun buildNotification(
        audiobookMetadata: AudiobookPresentationMetadata,
        isPlaying: Boolean,
        shouldStartForeground: Boolean
    ) {
        // Set before building, because the builder delivers the notification through a callback;
        // stop() relies on this flag if that callback has not run yet.
        if (shouldStartForeground) {
            waitingForStartForeground = true
        }
        PlayingNotificationBuilder.notification(this, audiobookMetadata, mediaSession, isPlaying) {
            if (shouldStartForeground) {
                startForeground(notificationId, it)
                waitingForStartForeground = false
            } else {
                notificationManager?.notify(notificationId, it)
            }
        }
    }
}
