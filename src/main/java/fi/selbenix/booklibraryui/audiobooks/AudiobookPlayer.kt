/*
 * Drives playback of one audiobook in AudiobookPlayerService: the constructor connects a
 * MediaBrowserCompat, and once it is connected a MediaControllerCompat carries commands out as
 * transport controls or custom actions. Playback begins only after startPlayback has been
 * requested, the controller exists and a start position is known, and these can be met in any
 * order. Controller callbacks keep the current TOC entry, the derived durations and the persisted
 * position up to date, and forward events to listeners. After invalidate, the public commands fail
 * their assertion and return without acting.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.tryCatch
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.disposables.Disposable
import java.util.LinkedHashSet

class AudiobookPlayer constructor(
  private val library: AudiobookLibrary,
  private val context: Context,
  val audiobook: Audiobook,
  private val startAt: Position? = null
) {

  /**
   * Implementers must provide onPresentationMetadataReceived and onPlayerInvalidated; every other
   * callback defaults to doing nothing.
   */
  @Suppress("NestedBlockDepth")
  interface Listener {
    fun onPlaybackStateChanged(@Suppress("UNUSED_PARAMETER") state: PlaybackStateCompat?) {
    }
    fun onMetadataChanged(@Suppress("UNUSED_PARAMETER") metadata: MediaMetadataCompat?) {
    }
    fun onTocEntry(@Suppress("UNUSED_PARAMETER") tocEntry: TocEntry?) {
    }
    fun onTocUpdated(@Suppress("UNUSED_PARAMETER") toc: Toc) {
    }
    fun onConnectionUpdate(
      @Suppress("UNUSED_PARAMETER") isConnectionAvailable: Boolean,
      @Suppress("UNUSED_PARAMETER") errorReason: PlaybackConnectionMonitor.ErrorReason?
    ) {
    }
    fun onUserVisibleError(@Suppress("UNUSED_PARAMETER") exception: Exception?) {
    }
    fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata)
    fun onPlayerInvalidated()
    fun onSleepTimerUpdated(@Suppress("UNUSED_PARAMETER") timeRemainingMillis: Long?) {}
  }

  internal var presentationMetadata: AudiobookPresentationMetadata
    private set
  internal var toc: Toc?
    private set
  /**
   * Taken from startAt when given, set to the beginning for music, otherwise filled in by the
   * persister's callback; playback cannot start while it is null.
   */
  private var startPosition: Position? = null

  val guid: Guid = audiobook.guid

  internal var currentTocEntry: TocEntry? = null
    private set
  var currentTocEntryIndex: Int? = null
    private set
  /**
   * Converts the controller's millisecond position to whole seconds by truncation, e.g. 61500 ms
   * gives 61; it is 0 before the controller is connected.
   */
  val positionInCurrentTocEntry: Int
    get() {
      val playbackState = playbackState
      return if (playbackState != null) {
        (playbackState.position / 1000L).toInt()
      } else {
        0
      }
    }

  val isPlaying: Boolean
    get() {
      return playbackState?.state == PlaybackStateCompat.STATE_PLAYING
    }

  var totalDuration = -1
    private set
  var previousTocEntriesDuration = -1
    private set
  var remainingTocEntriesDuration = -1
    private set

  internal val isMusic = audiobook.isMusic
  private val preferences = AndroidVersionUtils.legacyPreferences(context)
  private val positionPersister = library.playingPositionPersister
  private val sleepTimerHandler = TimerHandler()
  private val progressEventReceiver = PlayerProgressAnalyticsEventReceiver(audiobook.guid) { storePlayingPosition() }
  /**
   * Insertion-ordered, so listeners are notified in the order they were added, and adding the same
   * listener twice has no effect.
   */
  private val listeners = LinkedHashSet<Listener>()
  private val mediaBrowser: MediaBrowserCompat
  private var mediaController: MediaControllerCompat? = null
  private val tocUpdateDisposable: Disposable
  /**
   * playbackShouldStart records that the caller asked for playback; playbackStarted records that
   * the startplayback action was sent, so the start happens at most once.
   */
  private var playbackShouldStart = false
  private var playbackStarted = false

  internal val playbackState: PlaybackStateCompat?
    get() = mediaController?.playbackState

  internal val metadata: MediaMetadataCompat?
    get() = mediaController?.metadata

  private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
    override fun onConnected() {
      onMediaBrowserConnected()
    }

    override fun onConnectionSuspended() {
      Log.error("")
    }

    override fun onConnectionFailed() {
      Log.error("")
    }
  }

  private val controllerCallback = object : MediaControllerCompat.Callback() {
    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
      storePlayingPosition()
      // The position is stored before listeners run, so it is saved even when a listener throws.
      listeners {
        it.onPlaybackStateChanged(state)
      }
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
      // A null metadata gives -1 and leaves the current entry unchanged. A track number past the
      // end of the TOC sets the index but makes currentTocEntry null.
      val trackNumber = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) ?: -1
      if (trackNumber.toInt() != -1) {
        currentTocEntry = toc?.entries?.getOrNull(trackNumber.toInt())
        currentTocEntryIndex = trackNumber.toInt()
        listeners {
          it.onTocEntry(currentTocEntry)
        }
      }
      // Runs even when the track number is missing, so a TOC entry set earlier still yields fresh
      // durations.
      updateDurations()
      listeners {
        it.onMetadataChanged(metadata)
      }
      storePlayingPosition()
    }

    override fun onSessionEvent(event: String?, extras: Bundle?) {
      val exception = tryCatch { extras?.getSerializable("exception") as? Exception }
      if (event == "drmerror") {
        sendErrorReport(extras, exception, "Unexpected error from audio player")
        listeners {
          it.onUserVisibleError(exception)
        }
      } else if (event == "connectionupdate") {
        // Only a null Bundle defaults to available. A Bundle that lacks the key reads as false.
        val connectionAvailable = extras?.getBoolean("connectionavailable") ?: true
        var connectionErrorReason: PlaybackConnectionMonitor.ErrorReason? = null
        if (!connectionAvailable) {
          extras?.getString("connectionerrorreason")?.let {
            // valueOf throws for names that are not in the enum; the call goes through tryCatch,
            // so such names leave the reason null.
            connectionErrorReason = tryCatch { PlaybackConnectionMonitor.ErrorReason.valueOf(it) }
          }
        }
        // Only network errors are reported. Other reasons, and an unknown reason, just notify
        // listeners.
        if (connectionErrorReason == PlaybackConnectionMonitor.ErrorReason.NETWORK_ERROR) {
          sendErrorReport(extras, exception, "Network error in audio player")
        }
        listeners {
          it.onConnectionUpdate(
            connectionAvailable,
            connectionErrorReason
          )
        }
      }
    }

    // Extra information is only attached when the player reported an exception
    private fun sendErrorReport(bundle: Bundle?, exception: Exception?, message: String) {
      val errorSource = bundle?.getString("errorsource")
      val extraContext = tryCatch {
        bundle?.getSerializable("extracontext")?.unsafeCast<HashMap<String, String>>()
      }
      val actualExtraInformation = exception?.let {
        // Map addition lets extraContext win on equal keys, so an "Error source" entry in it
        // replaces the one read from the Bundle.
        mapOf(
          "Exception message" to it.message,
          "Exception class name" to it.javaClass.name,
          "Exception" to it,
          "Error source" to errorSource
        ) + (extraContext ?: emptyMap())
      }
      RichieErrorReporting.sendErrorReport(message, "Extra info", actualExtraInformation)
    }
  }

  init {
    library.addPlayerAnalyticsEventListener(progressEventReceiver)
    val (presentationMetadata, toc) = audiobook.presentationMetadata()

    this.presentationMetadata = presentationMetadata
    this.toc = toc

    if (startAt != null) {
      startPosition = startAt
    } else {
      if (isMusic) {
        startPosition = Position.beginning
      } else {
        // The callback can come after startPlayback was called, so it starts playback itself when
        // playback is already requested. startPlaybackIfNeeded still waits for the controller.
        positionPersister.readStoredPosition(this.presentationMetadata.guidString) {
          startPosition = it ?: Position.beginning
            if (playbackShouldStart) {
              startPlaybackIfNeeded()
            }
        }
      }
    }

    listeners {
      it.onPresentationMetadataReceived(this.presentationMetadata)
    }
    mediaBrowser = MediaBrowserCompat(
      context,
      ComponentName(context, AudiobookPlayerService::class.java),
      connectionCallback,
      null
    )
    mediaBrowser.connect()
    // TOC updates can arrive at any time during the player's life; the subscription is disposed in
    // invalidate.
    tocUpdateDisposable = audiobook.tocUpdate.subscribeBy {
      tocUpdated(it)
    }
  }

  private fun tocUpdated(toc: Toc) {
    // The current entry is looked up in the new TOC before this.toc is replaced, because the
    // lookup needs both the old and new TOC.
    val newCurrentTocEntry = findOldEntryFromUpdatedToc(this.toc, toc, currentTocEntry)

    this.toc = toc
    currentTocEntry = newCurrentTocEntry

    updateDurations()

    listeners {
      it.onTocUpdated(toc)
    }

    // A pending start can proceed once the TOC has changed; startPlaybackIfNeeded does nothing
    // unless playback was requested and has not yet started.
    startPlaybackIfNeeded()
  }

  fun startPlayback() {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    // Repeated calls do nothing, so the position is sent to the service once.
    if (playbackShouldStart) {
      return
    }
    playbackShouldStart = true
    startPlaybackIfNeeded()
  }

  internal var invalidated = false
    private set

  /**
   * The order matters: the flag is captured before playbackShouldStart is cleared, and the
   * position is stored while mediaController is still set, because storePlayingPosition reads it.
   */
  fun invalidate(ignorePlayingPosition: Boolean = false) {
    if (invalidated) {
      return
    }
    // A player whose playback was never requested releases its resources but leaves the service's
    // playback and the stored position untouched.
    val playbackWasRequested = playbackShouldStart
    // Listeners hear about invalidation before the set is cleared; anything they register
    // afterwards is dropped.
    listeners {
      it.onPlayerInvalidated()
    }
    listeners.clear()
    library.removePlayerAnalyticsEventListener(progressEventReceiver)
    playbackShouldStart = false
    playbackStarted = false
    invalidated = true
    if (!ignorePlayingPosition && playbackWasRequested) {
      storePlayingPosition()
    }
    if (playbackWasRequested) {
      mediaController?.transportControls?.stop()
    }
    mediaController?.unregisterCallback(controllerCallback)
    mediaController = null
    mediaBrowser.disconnect()
    tocUpdateDisposable.dispose()
    sleepTimerHandler.cancel()
  }

  fun togglePlay() {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    // Any state other than playing, including a missing controller or buffering, leads to play.
    val isPlaying = mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
    if (isPlaying) {
      mediaController?.transportControls?.pause()
    } else {
      mediaController?.transportControls?.play()
    }
  }

  val canStartPlaying: Boolean
    get() {
      if (!RAssert.assert(!invalidated)) {
        return false
      }
      val state = mediaController?.playbackState?.state ?: return false

      // Returns false until the controller is connected and has reported a state.
      return state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED
    }

  fun playAtPosition(position: Position) {
    if (mediaController == null) {
      return
    }
    // Set before the action is sent, so later triggers of startPlaybackIfNeeded do not resend it.
    playbackStarted = true
    val args = Bundle()
    args.putParcelable("audiobook", presentationMetadata)
    args.putInt("tracknumber", position.fileIndex)
    args.putLong("trackposition", position.positionInFile)
    // Music always plays at the default speed and ignores the saved preference.
    args.putFloat("playbackspeed", if (isMusic) PlaybackSpeedProvider.default.floatValue else playbackSpeed.floatValue)

    mediaController?.transportControls?.sendCustomAction("startplayback", args)
  }

  internal fun addListener(listener: Listener) {
    listeners += listener
  }

  internal fun removeListener(listener: Listener) {
    listeners -= listener
  }

  internal fun rewind() {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    mediaController?.transportControls?.rewind()
  }

  internal fun fastForward() {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    mediaController?.transportControls?.fastForward()
  }

  internal fun seekTo(position: Long) {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    mediaController?.transportControls?.seekTo(position)
  }

  internal val playbackSpeed: PlaybackSpeed
    get() = PlaybackSpeedProvider.speeds[preferences.getInt("RichieAudiobooksPlaybackSpeed", PlaybackSpeedProvider.default.ordinal)]

  private fun storePlaybackSpeed(value: PlaybackSpeed) {
    preferences.edit().putInt("RichieAudiobooksPlaybackSpeed", value.ordinal).apply()
  }

  internal fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    storePlaybackSpeed(playbackSpeed)
    val args = Bundle()
    // The speed is read back from preferences. apply() updates the in-memory values at once, so
    // this reads the value just stored.
    args.putFloat("playbackspeed", this.playbackSpeed.floatValue)
    mediaController?.transportControls?.sendCustomAction("playbackspeed", args)
  }

  internal fun selectTocEntry(tocEntry: TocEntry) {
    if (!RAssert.assert(!invalidated)) {
      return
    }
    // The entry's index is sent as the queue item id.
    mediaController?.transportControls?.skipToQueueItem(tocEntry.index.toLong())
  }

  private fun onMediaBrowserConnected() {
    mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
      registerCallback(controllerCallback)
    }
    // Connection is one of the start triggers, together with the stored position arriving and TOC
    // updates.
    startPlaybackIfNeeded()
  }

  private fun startPlaybackIfNeeded() {
    if (!playbackShouldStart) {
      return
    }
    if (playbackStarted) {
      return
    }
    // With no start position yet, the start is deferred. The persister callback or a later trigger
    // retries it.
    val startPosition = startPosition ?: return
    playAtPosition(startPosition)
  }

  private fun storePlayingPosition() {
    val tocIndex = currentTocEntryIndex ?: return
    val trackPosition = mediaController?.playbackState?.position ?: return

    // With entry durations [100, 200, 300], current index 1 and a position of 50, this gives 150,
    // and 150 / 600 = 0.25.
    val entriesDuration = (previousTocEntriesDuration + positionInCurrentTocEntry)
    val playbackPercentage = entriesDuration.toDouble() / totalDuration

    positionPersister.storePosition(guid, tocIndex, trackPosition, playbackPercentage)
  }

  private fun listeners(listener: (Listener) -> Unit) {
    // Iterating over a copy lets a listener add or remove listeners during the callback without
    // breaking the iteration.
    listeners.toSet().forEach(listener)
  }

  private fun updateDurations() {
    val toc = toc ?: return
    val currentTocEntry = currentTocEntry ?: return

    // indexOf returns -1 when the current entry is not in the TOC, and both sums then fall back to
    // 0.
    val index = toc.indexOf(currentTocEntry)

    // For durations [100, 200, 300] and index 1: total 600, previous 100 (entries before the
    // current one), remaining 500 (the current entry and all after it).
    totalDuration = toc.entries.sumBy { it.duration }

    previousTocEntriesDuration = if (index > 0 && toc.entries.isNotEmpty()) {
      toc.entries.subList(0, index).sumBy { it.duration }
    } else {
      0
    }

    remainingTocEntriesDuration = if (index >= 0 && toc.entries.isNotEmpty()) {
      toc.entries.subList(index, toc.entries.size).sumBy { it.duration }
    } else {
      0
    }
  }

  internal fun setSleepTimer(durationMillis: Long?) {
    // Any running timer is cancelled first, so passing null only clears the timer.
    sleepTimerHandler.cancel()
    if (durationMillis != null) {
      // The first lambda pauses when the timer expires. The trailing lambda forwards
      // sleepTimerHandler.timeRemaining to listeners whenever TimerHandler invokes it.
      sleepTimerHandler.runAfter(durationMillis, { pause() }) {
        listeners { it.onSleepTimerUpdated(sleepTimerHandler.timeRemaining) }
      }
    }
  }

  private fun pause() {
    // Pause is sent only while playing, so a paused or stopped session is left as it is.
    if (mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
      mediaController?.transportControls?.pause()
    }
  }
}
