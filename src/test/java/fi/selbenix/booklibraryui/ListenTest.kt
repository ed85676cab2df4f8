package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.app.Notification
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import org.robolectric.shadows.ShadowDialog
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import fi.selbenix.booklibraryui.position.AudioPosition
import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.UpdateWithAudioPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import fi.selbenix.booksappui.LoginViewTest
import testsupport.Device
import testsupport.DeviceMediaDrm
import fi.selbenix.booksappui.dialogShows
import stubserver.PaidAccounts

/**
 * A free audiobook opened from its details' Listen button through BookLoadingController into
 * the player screen, played by AudiobookPlayerService through its media session. The device's part
 * (testsupport.Device) binds the service, with an AAC decoder, and the shadows robolectric.properties
 * names carry transport controls and metadata between the session and its controllers.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PlayerTest : LoginViewTest() {
    lateinit var service: AudiobookPlayerService
    /** The library's activity the player screen was opened from. */
    lateinit var main: Activity
    lateinit var playerIntent: Intent

    @Before
    fun host() {
        service = Device.playbackService() as AudiobookPlayerService
    }

    /** Signs in (streaming takes the account's token), then opens the item's details and taps Listen. */
    fun openPlayer(guidString: String, email: String = "listener@example.com", beforeListen: () -> Unit = {}, onListen: () -> Unit = {}): Activity {
        val activity = signIn(email).also { main = it }
        val guid = Guid.newGuid(guidString)!!
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(guid) != null })
        BookLibraryController.openFragmentInCurrentTab(BookDetailsFragment.createBookDetailsFragment(BookLibraryHolder.bookLibrary!!.book(guid)!!))
        settle()
        beforeListen()
        activity.findViewById<View>(R.id.bookDetailsListenButton).performClick()
        onListen()
        var intent: Intent? = null
        assertTrue(waitFor(30) { intent = shadowOf(activity).nextStartedActivity ?: intent; intent?.component?.className?.endsWith("AudiobookPlayerActivity") == true })
        // Opened without settling: the stand-in's 3 s tracks would play to the book's end meanwhile.
        playerIntent = intent!!
        controller = device.open(intent!!)!!
        return controller.get()
    }

    private val states = mutableListOf<PlaybackStateCompat>()
    private val heard = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) { state?.let { states += it } }
    }
    private lateinit var controllerOfTest: MediaControllerCompat

    /** The states the service's media session publishes, as a controller of it hears them (kept: it holds its callback weakly). */
    fun sessionStates(): List<PlaybackStateCompat> {
        controllerOfTest = MediaControllerCompat(RuntimeEnvironment.getApplication(), service.sessionToken!!).apply { registerCallback(heard) }
        return states
    }

    fun tapSheetItem(text: String) {
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        viewWithText(sheet.window!!.decorView, text)!!.performClick()
    }

}

class ListenTest : PlayerTest() {
    @Test
    fun listenPlaysThroughTheServiceWithNotificationPauseSeekContentsSpeedAndSleepTimer() {
        val states = sessionStates()
        val screen = openPlayer("10000000-0000-4000-8000-000000000003")
        // The Listen button's start reaches the playing state through the session, streamed from the server.
        assertTrue(states.toString(), waitFor(30) { states.any { it.state == STATE_PLAYING } })
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("Stories for the Road", "Mika Lahti")))
        assertTrue(server.log().any { it.contains("/media/20000000-0000-4000-8000-000000000031/audio.mp4") })
        // The service posts its foreground notification for the book.
        assertTrue(waitFor { shadowOf(service).lastForegroundNotification != null })
        assertEquals("Stories for the Road", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // The play/pause button pauses (the position has moved on) and resumes through the session; the speed chosen meanwhile is the player's.
        val playPause = screen.findViewById<android.widget.ImageButton>(R.id.audiobooksPlayPauseButton)
        // Pressed once the screen's own controller has heard the state (its icon shows it) and the track has played a while.
        val shows = { icon: Int -> waitFor { shadowOf(playPause.drawable).createdFromResId == icon } }
        assertTrue(shows(R.drawable.audiobooks_pause))
        assertTrue(waitFor(30) { (service.audioPlayer.playbackStateInfoSync()?.position ?: 0) > 0 })
        playPause.performClick()
        assertTrue(states.toString(), waitFor { states.last().state == STATE_PAUSED && states.last().position > 0 })
        // Letting go of the seek bar halfway seeks there; the table of contents' second row skips to the second track.
        val bar = screen.findViewById<android.widget.SeekBar>(R.id.audiobooksPositionSeekBar)
        val y = bar.height / 2f
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, bar.width / 2f, y, 0)) }
        val half = bar.progress.toLong()
        assertTrue(states.toString(), waitFor { states.last().position == half } && half in 1000L..2000L)
        screen.findViewById<View>(R.id.audiobooksTocButton).performClick()
        // The host draws no frames, so the drawer's slide is moved on as each frame's draw would.
        val drawers = screen.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.audiobooksDrawerLayout)
        assertTrue(waitFor { drawers.computeScroll(); drawers.isDrawerOpen(screen.findViewById<View>(R.id.audiobooksTocDrawer)) })
        viewWithText(screen.findViewById(R.id.audiobooksTocDrawer), "2. The Ferry  0:03")!!.performClick()
        val trackTitle = screen.findViewById<TextView>(R.id.audiobooksTrackTitleLabel)
        assertTrue(trackTitle.text.toString(), waitFor { trackTitle.text.toString() == screen.getString(R.string.audiobooksTrackTitle, 2, "The Ferry") })
        screen.findViewById<View>(R.id.audiobooksSpeedButton).performClick()
        tapSheetItem("1.5x")
        assertEquals("1.5x", screen.findViewById<Button>(R.id.audiobooksSpeedButton).text.toString())
        assertTrue(shows(R.drawable.audiobooks_play_arrow))
        playPause.performClick()
        assertTrue(states.toString(), waitFor { states.last().state == STATE_PLAYING && states.last().playbackSpeed == 1.5f })
        // The notification's pause action, sent as the system would, reaches the service and pauses.
        assertTrue(waitFor { shadowOf(service).lastForegroundNotification.actions[1].title == screen.getString(R.string.audiobooksPause) })
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedService != null) Unit
        shadowOf(service).lastForegroundNotification.actions[1].actionIntent.send()
        val sent = app.nextStartedService
        assertEquals("PAUSE", sent.action)
        service.onStartCommand(sent, 0, 2)
        assertTrue(states.toString(), waitFor { states.last().state == STATE_PAUSED })
        // The sleep timer's shortest choice counts down on its button and, when it runs out, pauses the book that still plays.
        assertTrue(shows(R.drawable.audiobooks_play_arrow))
        playPause.performClick()
        assertTrue(states.toString(), waitFor { states.last().state == STATE_PLAYING })
        val sleepButton = screen.findViewById<Button>(R.id.audiobooksSleepTimerIconButton)
        sleepButton.performClick()
        tapSheetItem("5 min")
        assertTrue(sleepButton.text.toString(), sleepButton.text.toString() in listOf("5:00", "4:59"))
        // Five minutes would play the 3 s track through, so the player's thread is held while they pass, and the track still plays.
        val playback = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" && it.isAlive }.map { (it as android.os.HandlerThread).looper }
        playback.forEach { shadowOf(it).pause() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        playback.forEach { shadowOf(it).unPause() }
        assertTrue(states.toString(), waitFor { states.last().state == STATE_PAUSED })
        assertEquals(screen.getString(R.string.audiobooksOff), sleepButton.text.toString())
    }
}

/** While a book plays, back from the player screen shows it in the library's miniplayer with play/pause; a tap opens the player screen. */
class MiniplayerTest : PlayerTest() {
    @Test
    fun miniplayerShowsThePlayingBookAndATapOpensThePlayer() {
        val states = sessionStates()
        openPlayer("10000000-0000-4000-8000-000000000003")
        assertTrue(states.toString(), waitFor(30) { states.any { it.state == STATE_PLAYING } })
        // Back from the player screen shows the library: one Listen opened one player screen.
        device.back()
        assertSame(main, device.top!!.get())
        val mini = main.findViewById<View>(R.id.booklibraryui_miniplayer)
        assertTrue(waitFor { mini.visibility == View.VISIBLE && texts(mini).contains("Stories for the Road") })
        assertEquals(View.VISIBLE, mini.findViewById<View>(R.id.booklibraryui_miniplayer_play_pause).visibility)
        mini.performClick()
        assertEquals(AudiobookPlayerActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}

/**
 * A Widevine track (the paid album's second song, "drm" in stubs/data/items.json, reached with the
 * forward button) asks for its licence; the stand-in licence server refuses it. Robolectric has no
 * MediaDrm (DeviceMediaDrm stands in for the device).
 */
@Config(shadows = [DeviceMediaDrm::class])
class ListenDrmTest : PlayerTest() {
    @Test
    fun drmTrackMeetsTheRefusingLicenceServer() {
        val states = sessionStates()
        PaidAccounts.setPaid(server, "drm@example.com", true)
        val screen = openPlayer("10000000-0000-4000-8000-000000000008", "drm@example.com")
        assertTrue(states.toString(), waitFor(30) { states.any { it.state == STATE_PLAYING } })
        screen.findViewById<View>(R.id.audiobooksForwardButton).performClick()
        // The licence request goes out and the stand-in refuses it; the app's error path ends the playing and says so.
        assertTrue(server.log().toString(), waitFor(30) { server.log().any { it == "POST /drm/license -> 403" } })
        assertTrue(states.toString(), waitFor(30) { states.last().state == PlaybackStateCompat.STATE_ERROR })
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(waitFor { dialogShows(screen.getString(R.string.audiobooks_alert_playback_error_title)) })
    }
}

/**
 * The position this device uploaded and the one a second device of the same user posted differ by
 * more than the code's limit (5 s), so Listen asks; staying starts the player at this device's position.
 */
class ListenPositionPromptTest : PlayerTest() {
    private fun post(path: String, body: String): String =
        serverRequest("POST", path, prefs.getString("alpo_token", null), body).inputStream.reader().readText()

    @Test
    fun aSyncedPositionFarFromTheLocalOneIsAskedAndStayingStartsAtTheLocalOne() {
        val book = java.util.UUID.fromString("10000000-0000-4000-8000-000000000003")
        openPlayer(book.toString(), "jump@example.com", beforeListen = {
            val sync = Provider.positionSyncService.get()!!.value!!
            val store = PositionSyncService::class.java.getDeclaredField("store").apply { isAccessible = true }.get(sync)
                as fi.selbenix.common.reducerstore.ReducerStore<*, PositionSyncCommand>
            store.send(UpdateWithAudioPosition(book, AudioPosition(1, 200, 0.55)))
            sync.uploadPositions()
            assertTrue(waitFor { server.log().contains("POST /sync/positions/positions -> 200") })
            // A second device of the same user posts a position 5.4 s earlier, later (the server's times are in seconds).
            Thread.sleep(1100)
            val userKey = Regex("\"user_key\"\\s*:\\s*\"([^\"]+)").find(post("/sync/positions/users", "{}"))!!.groupValues[1]
            val deviceKey = Regex("\"device_key\"\\s*:\\s*\"([^\"]+)").find(post("/sync/positions/devices", """{"user_key":"$userKey"}"""))!!.groupValues[1]
            post("/sync/positions/positions", """{"user_key":"$userKey","device_key":"$deviceKey","content_id":{"id":"$book","media_type":"audio"},"position":{"audio":{"file_index":0,"position_in_file":5600,"progress":0.1}}}""")
            sync.refresh()
            assertTrue(waitFor { sync.latestAudioPositionOnOtherDevice(book) != null && sync.latestAudioPositionOnThisDevice(book) != null })
        }, onListen = {
            assertTrue(waitFor { dialogShows(main.getString(R.string.audiobooks_position_choice_audio_title)) })
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        })
        val start = playerIntent.getParcelableExtra<fi.selbenix.booklibraryui.audiobooks.Position>("audio_start_position_key")!!
        assertEquals(1 to 200L, start.fileIndex to start.positionInFile)
        // The player starts in the second track: its media is fetched before the first's.
        assertTrue(waitFor(30) { server.log().any { it.contains("/media/") } })
        assertTrue(server.log().toString(), server.log().first { it.contains("/media/") }.contains("20000000-0000-4000-8000-000000000032"))
    }
}

/** The audiobook's tracks downloaded from its details first, Listen plays the first from its stored request (no stream URL fetched). */
class ListenDownloadedTest : PlayerTest() {
    @Test
    fun aDownloadedTrackPlaysFromItsStoredRequest() {
        val states = sessionStates()
        var mark = 0
        openPlayer("10000000-0000-4000-8000-000000000003", beforeListen = {
            Device.validatedNetwork()
            main.findViewById<View>(R.id.booklibraryuiDetailSecondaryDownloadButton).performClick()
            val entry = BookLibraryHolder.bookLibrary!!.book(Guid.newGuid("10000000-0000-4000-8000-000000000003")!!)!!
            assertTrue(server.log().toString(), waitFor(40) { entry.isFullyDownloaded() })
            // The book's time at a position in the second track counts the first track's 3 s (the prompt compares and shows it).
            assertEquals(PositionPlaybackAvailable(3200), entry.playbackInfoAtPosition(Position(1, 200, 0.5)))
            mark = server.log().size
        })
        assertTrue(states.toString(), waitFor(30) { states.any { it.state == STATE_PLAYING } })
        assertTrue(server.log().drop(mark).toString(), server.log().drop(mark).none { it.contains("/audio/20000000-0000-4000-8000-000000000031") || it.contains("/media/20000000-0000-4000-8000-000000000031") })
    }
}
