/*
 * Plays an audiobook track by track from a Toc through ExoPlayer and reports progress and errors
 * to a Listener. The current player lives in a SingleSubject, so play, pause, seek, skip and speed
 * requests are chained onto it and work even while preparation is still running. prepareTocEntry
 * is the central path: it discards the old subject, builds a new player from four provider
 * singles, attaches an event listener and publishes a MediaPlayerWrapper. Player events drive
 * buffering notices, moving on to the next entry at STATE_ENDED, and error reporting. The fields
 * currentTocEntry, lastPlaybackState and playbackPositionOnError carry the position across an
 * error so that playback can be prepared again.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.media.session.PlaybackState
import android.os.Build

import androidx.annotation.CheckResult

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoTimeoutException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.rx.DownloadError
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * skipDurationSeconds is converted to milliseconds once and used by both skip methods.
 */
class AudiobookAudioPlayer(private val context: Context, skipDurationSeconds: Int) {

    /**
     * position and duration are in milliseconds, state holds an android PlaybackState constant,
     * and currentTocEntryIndex is -1 when no entry is selected.
     */
    data class PlaybackStateInfo(
        val currentTocEntryIndex: Long,
        val position: Int,
        val duration: Int,
        val state: Int,
        val speed: Float,
        val guid: Guid?
    )

    /**
     * PLAYER marks errors raised by ExoPlayer during playback. PLAYER_SETUP marks errors raised
     * while a track's player is being prepared.
     */
    enum class ErrorSource {
        PLAYER,
        PLAYER_SETUP
    }

    interface Listener {
        fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo)
        fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo)
        fun onBookWillComplete(playbackStateInfo: PlaybackStateInfo?)
        fun onDidStartBuffering()
        fun onDidEndBuffering(isPlaying: Boolean)
        /**
         * Called from errorCallback before the same entry is prepared again, with the last state
         * recorded before the failure.
         */
        fun onDidResetDueToError(e: Exception, lastPlaybackState: PlaybackStateInfo?)
        fun onPermanentPlayerError(
            exception: Throwable,
            playbackStateInfo: PlaybackStateInfo?,
            errorSource: ErrorSource,
            extraContext: HashMap<String, String>? = null
        )
        fun onTrackDidComplete(nextTocEntry: TocEntry)
        fun onBookDidComplete()
    }

    /**
     * For example, 15 seconds becomes 15000 ms, which is added to or subtracted from
     * currentPosition.
     */
    private val skipDuration = skipDurationSeconds * 1000
    var listener: Listener? = null
    private var playerEventListener: Player.EventListener? = null
    /**
     * Replaced with a new subject on every preparation. It is set to null by release, by player
     * errors and by a failed preparation, so methods that need a player then return an error
     * Single.
     */
    private var mediaPlayer: SingleSubject<MediaPlayerWrapper>? = null
    private var playbackSpeed = 1.0f
    private var currentTocEntry: TocEntry? = null
    private var toc: Toc? = null
    /**
     * Written by onPlayerError and used only once by play, when the player has to be prepared
     * again.
     */
    private var playbackPositionOnError: Int? = null
    private var isBuffering = false
    /**
     * Overwritten every time the private playbackStateInfo builds a snapshot, so it always holds
     * the most recent state computed.
     */
    private var lastPlaybackState: PlaybackStateInfo? = null

    val isPlayable: Boolean
        get() = !toc?.entries.isNullOrEmpty()

    /**
     * Completes a fresh subject from the current player, or fails it at once when no player
     * subject exists.
     */
    fun playbackStateInfo(): Single<PlaybackStateInfo> {
        val playbackStateInfo = SingleSubject.create<PlaybackStateInfo>()
        val mediaPlayerSubject = mediaPlayer

        val success = mediaPlayerSubject?.success { mediaPlayer ->
            playbackStateInfo.onSuccess(playbackStateInfo(mediaPlayer))
        }

        // success can be null only when mediaPlayerSubject is null, because of the safe call.
        if (success == null) {
            Log.debug { "Media player not set" }
            playbackStateInfo.onError(Exception())
        }

        return playbackStateInfo
    }

    @CheckResult fun playbackStateInfoSync(): PlaybackStateInfo? =
        mediaPlayer?.value?.let { playbackStateInfo(it) }

    /**
     * Builds the snapshot and, as a side effect, records it in lastPlaybackState. errorCallback
     * relies on this to resume.
     */
    @CheckResult
    private fun playbackStateInfo(mediaPlayer: MediaPlayerWrapper): PlaybackStateInfo =
        PlaybackStateInfo(
            currentTocEntry?.index?.toLong() ?: -1,
            mediaPlayer.currentPosition,
            mediaPlayer.duration,
            /*
             * The buffering flag takes precedence over the actual playing state.
             */
            when {
                // The order of checks decides the state. When the player is not buffering and not
                // playing, a position of 0 gives STOPPED and a position of 5000 gives PAUSED.
                isBuffering -> PlaybackState.STATE_BUFFERING
                mediaPlayer.isPlaying() -> PlaybackState.STATE_PLAYING
                mediaPlayer.currentPosition == 0 -> PlaybackState.STATE_STOPPED
                else -> PlaybackState.STATE_PAUSED
            },
            if (mediaPlayer.isPlaying()) {
                // Below API 23 the default speed from PlaybackSpeedProvider is reported instead of
                // reading playbackParams.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    PlaybackSpeedProvider.default.floatValue
                } else {
                    mediaPlayer.playbackParams?.speed
                }
            } else {
                // A paused player reports speed 0, and a null speed from playbackParams also falls
                // back to 0 through the elvis operator.
                0f
            } ?: 0f,
            currentTocEntry?.guid
        ).also {
            this@AudiobookAudioPlayer.lastPlaybackState = it
        }

    /**
     * Handed to each MediaPlayerWrapper. It drops the current subject and prepares the same entry
     * again at the remembered position.
     */
    private fun errorCallback(): (Exception) -> Unit = { error ->
        mediaPlayer = null
        currentTocEntry?.let { resetTocEntry ->
            var position = 0

            // The position is kept only when the last snapshot belongs to this same entry. For
            // example, with a last index of 3 and a reset entry of index 4, playback restarts at
            // 0.
            lastPlaybackState?.let { lastPlaybackState ->
                if (resetTocEntry.index == lastPlaybackState.currentTocEntryIndex.toInt()) {
                    position = lastPlaybackState.position
                }
            }

            listener?.onDidResetDueToError(error, lastPlaybackState)

            // The steps run in order: prepare, then seek, then push a fresh state to the listener.
            prepareTocEntry(resetTocEntry).success {
                seekTo(position.toLong()).success {
                    sendPlaybackStateInfo()
                }
            }
        }
    }

    /**
     * A new listener instance is made for each built player, and it is kept in playerEventListener
     * so it can be removed when the track ends.
     */
    private fun playerEventListener() = object : Player.EventListener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> Log.debug { "Player is idle" }
                Player.STATE_BUFFERING -> handleBuffering(true, false)
                // The end of buffering reports whether the player is playing at that moment, and
                // then a full state update follows.
                Player.STATE_READY -> handleBuffering(false, mediaPlayer?.value?.isPlaying() ?: false).also {
                    sendPlaybackStateInfo()
                }
                Player.STATE_ENDED -> onPlaybackEnded()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Log.error(error)

            val cause = error.cause

            if (cause is ExoTimeoutException && cause.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
                // Release timeouts are ignored.
                return
            }

            var playbackStateInfoOnError: PlaybackStateInfo? = null
            var extraContext: HashMap<String, String>? = null

            mediaPlayer?.value?.also {
                // tryCatch guards against a player that can no longer be read. The snapshot is
                // marked STATE_ERROR before the player is released.
                playbackStateInfoOnError = tryCatch { playbackStateInfo(it) }?.copy(state = PlaybackState.STATE_ERROR)
                it.release(false)
            }
            // Saved so that the next play() resumes at this position after preparing again.
            playbackPositionOnError = playbackStateInfoOnError?.position
            // Clearing the subject makes play() take its path that prepares currentTocEntry again.
            mediaPlayer = null

            // For HTTP data source failures, the requested data spec is attached to the report.
            if (cause is HttpDataSource.HttpDataSourceException) {
                extraContext = hashMapOf("Data spec" to cause.dataSpec.toString())
            }
            listener?.onPermanentPlayerError(
                cause ?: error,
                playbackStateInfoOnError,
                ErrorSource.PLAYER,
                extraContext
            )
        }
    }

    /**
     * Callbacks fire only on changes. Repeated buffering or ready states in a row produce one
     * start or end callback.
     */
    private fun handleBuffering(newBufferingState: Boolean, isPlaying: Boolean) {
        if (newBufferingState) {
            if (!isBuffering) {
                Log.debug { "Buffering start" }
                isBuffering = true
                listener?.onDidStartBuffering()
            }
        } else {
            if (isBuffering) {
                Log.debug { "Buffering end" }
                isBuffering = false
                listener?.onDidEndBuffering(isPlaying)
            }
        }
    }

    /**
     * Runs at STATE_ENDED. It moves on to the next Toc entry or finishes the book.
     */
    private fun onPlaybackEnded() {
        val wrapper = mediaPlayer?.value
        if (wrapper == null) {
            Log.error { "No player active." }
            return
        }

        val mediaPlayer = wrapper.mediaPlayer
        if (mediaPlayer == null) {
            Log.error { "No player in wrapper." }
            return
        }

        val toc = toc
        val currentTocEntry = currentTocEntry

        if (toc == null || currentTocEntry == null) {
            return
        }

        val entry = toc.nextTocEntry(currentTocEntry)
        val listener = listener

        Log.debug { "Current TOC entry: $currentTocEntry" }
        Log.debug { "Next TOC entry: $entry" }
        Log.debug { "Media player duration of current entry (milliseconds): ${mediaPlayer.duration}" }

        run {
            // TocEntry.duration is in seconds; it is scaled here only so the log can be compared
            // with the player duration in milliseconds.
            val expectedDuration = currentTocEntry.duration * 1000
            Log.debug { "Expected duration (milliseconds): $expectedDuration" }
        }

        Log.debug { "Current position (milliseconds): ${mediaPlayer.currentPosition}" }

        // The listener is detached from the finished player so that its later events do not
        // trigger another track change.
        playerEventListener?.let { mediaPlayer.removeListener(it) }
        playerEventListener = null

        if (entry != null) {
            Log.debug { "Playing next entry" }
            val info = playbackStateInfo(wrapper)
            listener?.onTrackWillComplete(info)
            // onTrackDidComplete is attached through always to the Single of the next track's
            // start.
            playFromTocEntry(entry).always { _, _ ->
                listener?.onTrackDidComplete(entry)
            }
        } else {
            Log.debug { "Book completed" }
            // The snapshot is taken before albumCompleted stops the player and prepares the first
            // entry.
            albumCompleted(listener, toc, playbackStateInfo(wrapper))
        }
    }

    /**
     * The speed is stored only on API 23 and above. Below that, or without a player subject, an
     * error Single is returned.
     */
    @CheckResult
    fun setPlaybackSpeed(speed: Float): Single<Unit> {
        Log.debug { speed.toString() }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackSpeed = speed
            mediaPlayer?.let { subject ->
                subject.success { mediaPlayer ->
                    mediaPlayer.playbackParams = PlaybackParameters(speed)
                }.map { }
            } ?: errorSingle()
        } else {
            errorSingle()
        }
    }

    /**
     * Release is chained onto the subject, and the field is cleared at once, so later calls see no
     * player.
     */
    fun release() {
        Log.debug { "" }
        mediaPlayer?.success { mediaPlayer ->
            mediaPlayer.release()
        }
        mediaPlayer = null
    }

    /**
     * An out-of-range trackNumber still stores toc and playbackSpeed, but returns Unit without
     * preparing anything.
     */
    @CheckResult
    fun prepareAudiobook(toc: Toc, trackNumber: Int, trackPosition: Long, playbackSpeed: Float): Single<Unit> {
        Log.debug { "" }

        this.toc = toc
        this.playbackSpeed = playbackSpeed

        toc.entries.getOrNull(trackNumber)?.let { tocEntry ->
            return prepareTocEntry(tocEntry).success { _ ->
                seekTo(trackPosition)
            }.map { }
        }

        return Single.just(Unit)
    }

    @CheckResult
    fun play() : Single<Unit> {
        Log.debug { "" }
        // With a player subject, playback starts and the stored speed is applied again, because a
        // newly built player does not carry it over.
        mediaPlayer?.let { mediaPlayer ->
            return mediaPlayer.success { mediaPlayer ->
                mediaPlayer.start()
                setPlaybackSpeed(playbackSpeed)
            }.map { }
        }

        // Without a subject but with a current entry, for example after onPlayerError, the entry
        // is prepared again and the saved error position is restored before starting.
        currentTocEntry?.let { tocEntry ->
            return prepareTocEntry(tocEntry).map { mediaPlayer ->
                playbackPositionOnError?.let { mediaPlayer.seekTo(it) }
                // Cleared so that the saved position is used for only one resume.
                playbackPositionOnError = null
                mediaPlayer
            }.map { mediaPlayer ->
                mediaPlayer.start()
                setPlaybackSpeed(playbackSpeed)
                Unit
            }.map { }
        }

        return Single.error(Exception("Could not start playback"))
    }

    /**
     * An index outside the Toc entries gives an error Single.
     */
    @CheckResult
    fun changeToTrack(index: Int): Single<Unit> {
        Log.debug { "" }
        toc?.entries?.getOrNull(index)?.let { entry ->
            return playFromTocEntry(entry)
        }
        return errorSingle()
    }

    @CheckResult
    private fun playFromTocEntry(tocEntry: TocEntry): Single<Unit> {
        Log.debug { "$tocEntry" }
        // The old player is stopped before prepareTocEntry releases it and builds the next one.
        stop()
        return prepareTocEntry(tocEntry).success { _ ->
            play()
        }.map { }
    }

    @CheckResult
    fun pause(): Single<Unit> {
        Log.debug { "" }
        mediaPlayer?.let { subject ->
            return subject.success { mediaPlayer ->
                mediaPlayer.pause()
            }.map { }
        }
        return errorSingle()
    }

    fun stop() {
        Log.debug { "" }
        mediaPlayer?.success { mediaPlayer ->
            mediaPlayer.stop()
        }
    }

    @CheckResult
    fun skipBackward(): Single<Unit> {
        Log.debug { "" }

        mediaPlayer?.let { subject ->
            return subject.success {
                // No clamping is done here. A position of 10000 with a skip of 15000 passes -5000
                // to seekTo.
                val newPosition = it.currentPosition - skipDuration
                seekTo(newPosition.toLong())
            }.map { }
        }
        return errorSingle()
    }

    @CheckResult
    fun skipForward(): Single<Unit> {
        Log.debug { "" }

        mediaPlayer?.let { subject ->
            return subject.success {
                val newPosition = it.currentPosition + skipDuration
                seekTo(newPosition.toLong())
            }.map { }
        }
        return errorSingle()
    }

    @CheckResult
    fun seekTo(l: Long): Single<Unit> {
        Log.debug { "" }

        mediaPlayer?.let { subject ->
            return subject.success {
                // The Long is narrowed to Int for the wrapper's seekTo.
                it.seekTo(l.toInt())
                Log.debug("new position: ${it.currentPosition}")
            }.map { }
        }
        return errorSingle()
    }

    /**
     * The snapshot is taken with the old Toc, before the fields are replaced.
     */
    fun updateToc(toc: Toc) {
        Log.debug { "" }

        val playbackStateInfo = mediaPlayer?.value?.let { playbackStateInfo(it) }
        val currentTocEntry = currentTocEntry
        // A null result means the current entry has no counterpart in the new Toc, and the book is
        // then treated as complete.
        val newTocEntry = findOldEntryFromUpdatedToc(this.toc, toc, currentTocEntry)

        this.toc = toc
        this.currentTocEntry = newTocEntry

        if (newTocEntry == null) {
            return albumCompleted(listener, toc, playbackStateInfo)
        }

        // The content source changes when the offline availability of the entry changes.
        if (currentTocEntry == null || currentTocEntry.isAvailableOffline != newTocEntry.isAvailableOffline) {
            Log.debug { "Switching content source, updated TOC entry available offline: ${newTocEntry.isAvailableOffline}" }
            var wasPlaying = false
            var currentPosition: Long = 0

            // Position and playing flag are read from the underlying player. A failed read gives 0
            // and false.
            mediaPlayer?.value?.mediaPlayer?.let { player ->
                currentPosition = tryCatch { player.currentPosition } ?: 0
                wasPlaying = tryCatch { player.isPlaying } ?: false
            }

            // The new source is prepared, the old position is restored, and playback resumes only
            // if the player was playing before.
            prepareTocEntry(newTocEntry).map { _ ->
                seekTo(currentPosition)
            }.map {
                if (wasPlaying) {
                    play()
                }
            }.subscribe { _, error ->
                sendPlaybackStateInfo()
                if (error == null) {
                    Log.debug { "Switched content source successfully" }
                } else {
                    Log.warn { "Switching content source failed: $error" }
                }
            }
        }
    }

    /**
     * Notifies the listener, stops the player, and prepares the first entry so the book is ready
     * to start again. An empty Toc completes at once.
     */
    private fun albumCompleted(listener: Listener?, toc: Toc, playbackStateInfo: PlaybackStateInfo?) {
        listener?.onBookWillComplete(playbackStateInfo)
        stop()

        val entry = toc.entries.firstOrNull()
        if (entry != null) {
            prepareTocEntry(entry).success { listener?.onBookDidComplete() }
        } else {
            listener?.onBookDidComplete()
        }
    }

    @CheckResult
    private fun prepareTocEntry(tocEntry: TocEntry): Single<MediaPlayerWrapper> {
        Log.debug { "$tocEntry" }
        mediaPlayer?.let {
            // if it is already completed or cancelled then there is nothing to do
            if (!it.isCompleted) {
                // A pending previous subject is failed with PlayerNotUsable, so its waiting chains
                // end and handlePrepareError only logs it.
                it.onError(AudiobooksError.PlayerNotUsable)
            }
        }

        release()

        currentTocEntry = tocEntry
        // Buffering is reset so that the new player's first buffering state triggers
        // onDidStartBuffering.
        isBuffering = false

        val subject = SingleSubject.create<MediaPlayerWrapper>()
        // Every preparation failure of this subject goes through handlePrepareError.
        subject.subscribeBy(onError = { handlePrepareError(it) })
        mediaPlayer = subject

        // Waits for the media item, data source factory, token and DRM factory together. If any
        // one fails, the whole setup fails.
        Single.zip(
            Provider.mediaItemProvider.single.flatMap { mediaItemProvider -> mediaItemProvider.mediaItem(tocEntry.guid) },
            Provider.cacheDataSourceFactory.single,
            Provider.tokenProvider.single.flatMap { tokenProvider -> tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD) },
            Provider.drmSessionManagerFactory.single,
            { mediaItem, dataSourceFactory, token, drmSessionManagerFactory ->
                // A subject that has already ended was replaced, so no player is built for it.
                if (subject.isCompleted) {
                    return@zip Unit
                }
                val builder = SimpleExoPlayer.Builder(context)
                builder.setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                val player = builder.build()

                val eventListener = playerEventListener()
                player.addListener(eventListener)
                // Stored so that onPlaybackEnded can detach it from this player.
                playerEventListener = eventListener

                try {
                    val factory = DashMediaSource.Factory(dataSourceFactory)
                    val assets = mediaItem.audioAsset

                    // A DRM session provider is configured only for assets marked hasDrm, using
                    // the token value and the key set ID.
                    if (assets != null && assets.hasDrm) {
                        val drmSessionManagerProvider = drmSessionManagerFactory.drmSessionManagerProvider(token.value, mediaItem.playbackProperties?.drmConfiguration?.keySetId)
                        factory.setDrmSessionManagerProvider(drmSessionManagerProvider)
                    }

                    player.addMediaSource(factory.createMediaSource(mediaItem))
                    player.prepare()

                    subject.onSuccess(MediaPlayerWrapper(player, errorCallback()))
                } catch (exception: Exception) {
                    // On a failure during setup, the half-built player is detached and released
                    // before the subject is failed.
                    player.removeListener(eventListener)
                    player.release()
                    if (!subject.isCompleted) {
                        subject.onError(exception)
                    }
                }
                Unit
            }
        ).subscribeBy(
            onError = {
                Log.error(it)

                if (!subject.isCompleted) {
                    subject.onError(it)
                }

                if (mediaPlayer === subject) {
                    // The field is cleared only if no newer preparation has already replaced this
                    // subject.
                    mediaPlayer = null
                }
            }
        )

        // A CONNECTING state is emitted at once, using the Toc duration. For example, an entry of
        // 300 seconds reports 300000 ms.
        listener?.onDidUpdatePlaybackState(
            PlaybackStateInfo(
                tocEntry.index.toLong(),
                0,
                tocEntry.duration * 1000,
                PlaybackState.STATE_CONNECTING,
                0f,
                tocEntry.guid
            )
        )

        return subject
    }

    /**
     * Turns setup errors into permanent PLAYER_SETUP reports with context for each error type.
     * PlayerNotUsable only marks a discarded subject and is not reported.
     */
    private fun handlePrepareError(error: Throwable) {
        if (error is AudiobooksError.PlayerNotUsable) {
            Log.debug("Player discarded before it became usable")
        } else {
            var extraContext: HashMap<String, String>? = null

            when (error) {
                is DownloadError -> {
                    extraContext = hashMapOf(
                        "URL" to error.url.toString(),
                        "Exception cause" to (error.cause?.toString() ?: ""),
                        "Exception cause message" to (error.cause?.message?.toString() ?: "")
                    )
                }
                is AudiobooksError.BadHttpStatus -> {
                    extraContext = hashMapOf(
                        "URL" to error.url.toString(),
                        "Status code" to error.statusCode.toString()
                    )
                }
                is AudiobooksError.BadResponse -> {
                    extraContext = hashMapOf(
                        "URL" to error.url.toString(),
                        "Response contents" to error.response,
                        "Status code" to error.statusCode.toString(),
                        "Exception cause" to (error.exception?.toString() ?: ""),
                        "Exception cause message" to (error.exception?.message?.toString() ?: "")
                    )
                }
                is AudiobooksError.TrackNotFound -> {
                    extraContext = hashMapOf("Track GUID" to error.trackGuid.toString())
                }
            }

            // No playback state is passed, because setup failed before a usable player existed.
            listener?.onPermanentPlayerError(error, null, ErrorSource.PLAYER_SETUP, extraContext)
        }
    }

    /**
     * Without a message, the Exception carries a null message.
     */
    @CheckResult
    private fun errorSingle(message: String? = null): Single<Unit> =
        Single.error(Exception(message))

    /**
     * Sends nothing when no player subject exists, because playbackStateInfo() then fails.
     */
    private fun sendPlaybackStateInfo() {
        playbackStateInfo().success {
            sendPlaybackStateInfo(it)
        }
    }

    private fun sendPlaybackStateInfo(playbackStateInfo: PlaybackStateInfo) {
        listener?.onDidUpdatePlaybackState(playbackStateInfo)
    }
}
