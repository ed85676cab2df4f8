/*
 * Runs the player screen for one audiobook, named by the "guid" string extra in the launching
 * intent. onCreate gets the library, the audiobook and its player. If any of them is missing or
 * the player is already invalidated, it logs an error, sets isInvalidStartState and finishes.
 * Otherwise it registers audiobookPlayerListener. When presentation metadata is already available,
 * it builds the UI at once and replays the current metadata and playback state; if not, setupUi
 * runs when the listener receives the metadata. Listener callbacks pass player events on to the
 * TOC drawer, sleep timer, seek bar and labels, and playback starts in onResume.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.promise.ProviderSingleWrapper
import java.io.File

class AudiobookPlayerActivity : AppCompatActivity(), AudioSeekBarController.SeekListener {
    /**
     * These helpers stay null until setupUi runs, and callbacks reach them through safe calls, so
     * events that arrive before the metadata are dropped.
     */
    private var tocViewManager: TocViewManager? = null
    private var sleepTimerPresenter: SleepTimerPresenter? = null
    private var speedSelectionPresenter: SpeedSelectionPresenter? = null
    private var audioSeekBarController: AudioSeekBarController? = null
    private var syncedAudioPositionController: SyncedAudioPositionController? = null
    /**
     * Assigned only once onCreate has found the library and audiobook; an early return leaves it
     * uninitialized, so any later use has to check isInvalidStartState first.
     */
    private lateinit var audiobookPlayer: AudiobookPlayer

    /**
     * Read from resources in onCreate. It picks which view triggers the sleep timer and whether
     * hidden views keep their space (INVISIBLE) or collapse (GONE).
     */
    private var useBooksAppLayout: Boolean = false

    /**
     * Receives the total progress across all TOC entries from the seek bar controller and shows it
     * in the TOC drawer header.
     */
    private val totalProgressListener = object: AudioSeekBarController.TotalProgressListener {
        override fun onUpdate(totalProgress: Int, totalRemainingDuration: Int) {
            tocViewManager?.updateProgressHeader(totalProgress, totalRemainingDuration)
        }
    }

    private val coverImageStore: ProviderSingleWrapper<CoverImageStore> = Provider.coverImageStore
    /**
     * Set only by invalidStartStateError; onResume and onDestroy check it so they never touch an
     * uninitialized player or remove a listener that was never added.
     */
    private var isInvalidStartState = false

    private val audiobookPlayerListener = object : AudiobookPlayer.Listener {
        private val activity = this@AudiobookPlayerActivity

        override fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata) {
            // setupUi can run from here as well as from onCreate; each run creates new controllers
            // and presenters and sets the click listeners again.
            setupUi(presentationMetadata)
        }

        override fun onTocUpdated(toc: Toc) {
            activity.tocViewManager?.setToc(toc)
        }

        override fun onTocEntry(tocEntry: TocEntry?) {
            activity.tocViewManager?.selectEntry(tocEntry)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.verbose { state.toString() }

            // Button states are set first, then the seek bar and TOC progress are read again from
            // the player rather than from this state argument.
            adjustPlaybackButtonStates(state)
            updateSeekBarAndProgressBar()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug { metadata.toString() }

            updateSeekBarAndProgressBar()
        }

        override fun onSleepTimerUpdated(timeRemainingMillis: Long?) {
            activity.sleepTimerPresenter?.updateSleepTimer(timeRemainingMillis)
        }

        override fun onPlayerInvalidated() {
            // The player can no longer be used, so the screen closes instead of showing stale
            // controls.
            activity.finish()
        }

        override fun onUserVisibleError(exception: Exception?) {
            // The exception's message, when there is one, is added after a blank line; the OK
            // button only dismisses the dialog.
            val optionalExceptionDetails = if (exception != null) "\n\n(${exception.localizedMessage})" else ""
            AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.audiobooks_alert_playback_error_title))
                    .setMessage(activity.getString(R.string.audiobooks_alert_playback_error_message) + optionalExceptionDetails)
                    .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> }
                    .create().show()
        }

        override fun onConnectionUpdate(isConnectionAvailable: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {
            Log.debug { "Connection available: $isConnectionAvailable, reason: $errorReason" }
            updateConnectionWarning(isConnectionAvailable, errorReason)
        }
    }

    private fun isPlayingMusic(): Boolean {
        return audiobookPlayer.isMusic
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audiobook_player)
        useBooksAppLayout = resources.getBoolean(R.bool.audiobooks_use_books_app_layout)

        // A missing extra gives null, which ends startup through invalidStartStateError.
        val guidString = intent.getStringExtra("guid")
        if (guidString == null) {
            invalidStartStateError("No guid in intent")
            return
        }

        // A null result means the string could not be parsed into a Guid.
        val guid = Guid.newGuid(guidString)
        if (guid == null) {
            invalidStartStateError("Invalid guid: $guidString")
            return
        }

        val library = AudiobookLibraryProvider.library
        val audiobook =  library?.audiobook(guid)

        if (library == null || audiobook == null) {
            invalidStartStateError("Could not get audiobook with guid: $guid")
            return
        }
        // The start position extra is passed on as is and is null when the intent does not carry
        // it.
        audiobookPlayer = library.audiobookPlayer(audiobook, intent.getParcelableExtra("audio_start_position_key"))

        // Here the player is assigned but no listener has been added; setting isInvalidStartState
        // makes onDestroy skip removeListener.
        if (audiobookPlayer.invalidated) {
            invalidStartStateError("Player has been invalidated for audiobook with guid: $guid")
            return
        }

        syncedAudioPositionController = library.syncedAudioPositionController
        // The listener is added before the current state is read, and the state is then replayed
        // by hand, so the UI starts from the player's present values rather than waiting for the
        // next change.
        audiobookPlayer.addListener(audiobookPlayerListener)
        audiobookPlayer.presentationMetadata?.let { presentationMetadata ->
            setupUi(presentationMetadata)
            audiobookPlayerListener.onMetadataChanged(audiobookPlayer.metadata)
            audiobookPlayerListener.onPlaybackStateChanged(audiobookPlayer.playbackState)
        }
    }

    /**
     * finish() runs inside onCreate, so the activity closes without staying on screen.
     */
    private fun invalidStartStateError(message: String) {
        Log.error { message }
        isInvalidStartState = true
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (isInvalidStartState) {
            return
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // Runs on every resume, including a return from the background, not only on first start.
        audiobookPlayer.startPlayback()
    }

    override fun onDestroy() {
        if (!isInvalidStartState) {
            audiobookPlayer.removeListener(audiobookPlayerListener)
        }
        super.onDestroy()
    }

    private fun setupUi(presentationMetadata: AudiobookPresentationMetadata) {
        findViewById<ImageButton>(R.id.audiobooksCloseButton).apply {
            setOnClickListener { finish() }
        }

        setCoverImages(presentationMetadata)

        findViewById<TextView>(R.id.audiobooksAuthorLabel).apply {
            text = presentationMetadata.info.author
        }

        findViewById<TextView>(R.id.audiobooksBookTitleLabel).apply {
            text = presentationMetadata.info.title
        }

        val audioSeekBar = findViewById<SeekBar>(R.id.audiobooksPositionSeekBar)
        val seekBarPositionLabel = findViewById<TextView>(R.id.audiobooksSeekBarPositionLabel)
        val seekBarRemainingLabel = findViewById<TextView>(R.id.audiobooksSeekBarRemainingLabel)
        val totalRemainingTimeLabel = findViewById<TextView>(R.id.audiobooksSeekBarTotalTimeRemainingLabel)
        audioSeekBarController = AudioSeekBarController(audioSeekBar, this, totalProgressListener, seekBarPositionLabel, seekBarRemainingLabel, totalRemainingTimeLabel)

        // The speed button is shown only for non-music content on API level M (23) or higher;
        // otherwise it is hidden.
        if (!isPlayingMusic() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<Button>(R.id.audiobooksSpeedButton).apply {
                visibility = View.VISIBLE
                text = audiobookPlayer.playbackSpeed.stringValue
            }

            // After setting the speed, the label is read back from the player, so it shows the
            // speed the player reports rather than the one picked.
            speedSelectionPresenter = SpeedSelectionPresenter(
                    layoutInflater = LayoutInflater.from(this),
                    selection = { speed ->
                        audiobookPlayer.setPlaybackSpeed(speed)
                        findViewById<Button>(R.id.audiobooksSpeedButton).apply {
                            text = audiobookPlayer.playbackSpeed.stringValue
                        }
                    }
            )

            findViewById<Button>(R.id.audiobooksSpeedButton).apply {
                setOnClickListener {
                    speedSelectionPresenter?.openSpeedSelectionDialog(this@AudiobookPlayerActivity)
                }
            }
        } else {
            findViewById<Button>(R.id.audiobooksSpeedButton).apply {
                // INVISIBLE keeps the button's space in the layout; GONE, used for the books-app
                // layout, removes it.
                visibility = if (useBooksAppLayout) { View.GONE } else { View.INVISIBLE }
            }
        }

        tocViewManager = TocViewManager(
                drawerView = findViewById(R.id.audiobooksTocDrawer),
                drawerLayout = findViewById(R.id.audiobooksDrawerLayout),
                onEntrySelected = { entry ->
                    Log.debug("Selected TOC entry: $entry")
                    audiobookPlayer.selectTocEntry(entry)
                }
        )
        // Shows a TOC the player already has; later changes come through onTocUpdated.
        audiobookPlayer.toc?.let {
            tocViewManager?.setToc(it)
        }

        findViewById<ImageButton>(R.id.audiobooksTocButton).apply {
            setOnClickListener {
                if (tocViewManager?.isDrawerOpen() == true) {
                    tocViewManager?.closeDrawer()
                } else {
                    // The drawer opens at the current entry.
                    tocViewManager?.openDrawer(audiobookPlayer.currentTocEntry)
                }
            }
        }

        findViewById<ImageButton>(R.id.audiobooksPlayPauseButton).apply {
            setOnClickListener {
                // When playback can start, the press goes through checkPosition, which may hand
                // off to the synced-position controller; otherwise the button just toggles, for
                // example to pause.
                if (audiobookPlayer.canStartPlaying) {
                    checkPosition()
                } else {
                    audiobookPlayer.togglePlay()
                }
            }
        }

        findViewById<ImageButton>(R.id.audiobooksRewindButton).apply {
            setOnClickListener { audiobookPlayer.rewind() }
        }

        findViewById<ImageButton>(R.id.audiobooksForwardButton).apply {
            setOnClickListener { audiobookPlayer.fastForward() }
        }

        // Each layout uses a different view type to trigger the sleep timer; both are used only as
        // a View for the click listener and the presenter.
        val sleepTimerTriggerView: View = if (useBooksAppLayout) { 
            findViewById<Button>(R.id.audiobooksSleepTimerIconButton)
        } else { 
            findViewById<LinearLayout>(R.id.audiobooksSleepTimerButton) 
        }

        // A null duration means the timer was cancelled; either way the value goes straight to the
        // player, which reports back through onSleepTimerUpdated.
        sleepTimerPresenter = SleepTimerPresenter(LayoutInflater.from(this), sleepTimerTriggerView, useBooksAppLayout) { duration->
            duration?.let {
                Log.debug { "sleep timer set to $it milliseconds" }
            } ?: Log.debug { "sleep timer cancelled" }

            audiobookPlayer.setSleepTimer(duration)
        }

        sleepTimerTriggerView.apply {
            setOnClickListener {
                sleepTimerPresenter?.openSleepTimerDialog(this@AudiobookPlayerActivity)
            }
        }

        // Music and audiobooks use different rewind and forward icons; the skip actions they run
        // are the same.
        if (isPlayingMusic()) {
            findViewById<ImageButton>(R.id.audiobooksRewindButton).apply {
                setImageResource(R.drawable.audiobooks_rewind_music)
            }
            findViewById<ImageButton>(R.id.audiobooksForwardButton).apply {
                setImageResource(R.drawable.audiobooks_forward_music)
            }
        } else {
            findViewById<ImageButton>(R.id.audiobooksRewindButton).apply {
                setImageResource(R.drawable.audiobooks_rewind)
            }
            findViewById<ImageButton>(R.id.audiobooksForwardButton).apply {
                setImageResource(R.drawable.audiobooks_forward)
            }
        }
    }

    /**
     * If the cover file is missing, a placeholder is shown and, on the first call only, the cover
     * is fetched and this method runs again with hasRetried true. So a second miss shows the
     * placeholder without another fetch. No fetch happens if guidString cannot be parsed or
     * coverImageUrl is null.
     */
    private fun setCoverImages(presentationMetadata: AudiobookPresentationMetadata, hasRetried: Boolean = false) {
        val coverImageFile = presentationMetadata.coverImageFile.takeIf { it.exists() } ?: run {

            findViewById<ImageView>(R.id.audiobooksCoverImage).apply {
                setImageResource(R.drawable.audiobooks_missing_cover)
            }

            // Fetch the missing cover once, then retry with the downloaded file
            if (!hasRetried) {
                val guid = Guid.newGuid(presentationMetadata.guidString) ?: return
                val url = presentationMetadata.coverImageUrl ?: return
                coverImageStore.single.flatMap { store -> store.fetchCoverImage(guid, url) }.subscribe { file, error ->
                    if (file != null) {
                        setCoverImages(presentationMetadata, true)
                    } else {
                        Log.error(error)
                    }
                }
            }

            return
        }

        findViewById<ImageView>(R.id.audiobooksCoverImage).apply {
            setImageURI(Uri.fromFile(coverImageFile))
        }

        setBlurredCover(coverImageFile)
    }

    private fun setBlurredCover(coverImageFile: File) {
        // The blurred background and gradient are shown only when blurring returns a bitmap; on
        // null they keep the visibility the layout gives them.
        Blur.blurImage(this, coverImageFile) { blurredCoverImage ->
            if (blurredCoverImage != null) {
                findViewById<ImageView>(R.id.audiobooksBlurredCover).apply {
                    visibility = View.VISIBLE
                }

                findViewById<FrameLayout>(R.id.audiobooksCoverGradient).apply {
                    visibility = View.VISIBLE
                }

                findViewById<ImageView>(R.id.audiobooksBlurredCover).apply {
                    setImageBitmap(blurredCoverImage)
                }
            }
        }
    }

    private fun adjustPlaybackButtonStates(state: PlaybackStateCompat?) {
        // A null state, buffering or connecting disables skipping but leaves the play/pause icon
        // unchanged. An error shows the play icon with skipping disabled. Playing shows pause;
        // every other state shows play, with skipping enabled.
        when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                Log.verbose { "Playing, enabling skip buttons" }
                findViewById<ImageButton>(R.id.audiobooksPlayPauseButton).setImageResource(R.drawable.audiobooks_pause)
                findViewById<ImageButton>(R.id.audiobooksRewindButton).isEnabled = true
                findViewById<ImageButton>(R.id.audiobooksForwardButton).isEnabled = true
            }
            PlaybackStateCompat.STATE_ERROR -> {
                Log.verbose { "Error, disabling skip buttons but enabling play" }
                findViewById<ImageButton>(R.id.audiobooksPlayPauseButton).setImageResource(R.drawable.audiobooks_play_arrow)
                findViewById<ImageButton>(R.id.audiobooksRewindButton).isEnabled = false
                findViewById<ImageButton>(R.id.audiobooksForwardButton).isEnabled = false
            }
            null, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING -> {
                Log.verbose { "Disabling skip buttons, let the play button be what it is: state ${state?.state}" }
                findViewById<ImageButton>(R.id.audiobooksRewindButton).isEnabled = false
                findViewById<ImageButton>(R.id.audiobooksForwardButton).isEnabled = false
            }
            else -> {
                Log.verbose { "Enabling skip buttons: state ${state?.state}" }
                findViewById<ImageButton>(R.id.audiobooksPlayPauseButton).setImageResource(R.drawable.audiobooks_play_arrow)
                findViewById<ImageButton>(R.id.audiobooksRewindButton).isEnabled = true
                findViewById<ImageButton>(R.id.audiobooksForwardButton).isEnabled = true
            }
        }
    }

    private fun updateSeekBarAndProgressBar() {
        val playbackState = audiobookPlayer.playbackState
        val metadata = audiobookPlayer.metadata
        // This key is the standard media metadata duration key; missing metadata or a missing key
        // gives 0.
        val duration = metadata?.getLong("android.media.metadata.DURATION") ?: 0L
        // The durations of the earlier and later TOC entries let the controller compute progress
        // through the whole book, not only the current entry.
        audioSeekBarController?.playbackStateChanged(playbackState, duration, audiobookPlayer.previousTocEntriesDuration, audiobookPlayer.remainingTocEntriesDuration)
        val tocEntry = audiobookPlayer.currentTocEntry
        tocViewManager?.updateProgress(playbackState, tocEntry)

        val trackTitle = tocEntry?.title?.ifNotNullOrBlank()
        val trackIndex = tocEntry?.index

        // The label is shown only when both the title returned by ifNotNullOrBlank and the index
        // are non-null.
        if (trackTitle != null && trackIndex != null) {
            findViewById<TextView>(R.id.audiobooksTrackTitleLabel).apply {
                // TOC indexes start at 0, so index 2 is shown as track 3.
                text = resources.getString(R.string.audiobooksTrackTitle, trackIndex + 1, trackTitle)
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.audiobooksTrackTitleLabel).apply {
                visibility = if (useBooksAppLayout) { View.INVISIBLE } else { View.GONE }
            }
        }
    }

    /**
     * With a synced-position controller, starting playback is handed to it; without one, playback
     * simply toggles.
     */
    private fun checkPosition() {
        syncedAudioPositionController?.let {
            it.play(this, audiobookPlayer)
        } ?: audiobookPlayer.togglePlay()
    }

    /**
     * Only NO_NETWORK gets its own message; null, NONE and NETWORK_ERROR all show the generic
     * network error. The label text is set as a side effect while the visibility value is being
     * worked out.
     */
    private fun updateConnectionWarning(isConnectionAvailable: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {
        findViewById<LinearLayout>(R.id.audiobooksNoConnectionContainer).apply {
            visibility = if (isConnectionAvailable) {
                View.GONE
            } else {
                this@AudiobookPlayerActivity.findViewById<TextView>(R.id.audiobooksNoConnectionLabel).text = when (errorReason) {
                    null -> getString(R.string.audiobooksNetworkError)
                    PlaybackConnectionMonitor.ErrorReason.NO_NETWORK -> getString(R.string.audiobooksNoConnection)
                    // The when is used as an expression, so it must cover every ErrorReason value;
                    // adding a new value stops this from compiling until it is handled here.
                    PlaybackConnectionMonitor.ErrorReason.NONE,
                    PlaybackConnectionMonitor.ErrorReason.NETWORK_ERROR -> getString(R.string.audiobooksNetworkError)
                }
                View.VISIBLE
            }
        }
    }

    override fun onSeek(position: Int) {
        // The seek bar's Int position is widened to Long and passed on in whatever units the seek
        // bar controller uses.
        audiobookPlayer.seekTo(position.toLong())
    }

}
