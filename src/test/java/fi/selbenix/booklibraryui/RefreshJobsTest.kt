package fi.selbenix.booklibraryui

import android.net.ConnectivityManager
import fi.selbenix.booklibraryui.position.AudioPosition
import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.position.UpdateWithAudioPosition
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.UUID

/** The connection coming back refreshes the appconfig and the editions feed; going to the background uploads positions. */
class RefreshJobsTest : SignedInTest() {
    private fun count(prefix: String) = server.log().count { it.startsWith(prefix) }

    @Test
    fun reconnectingRefreshesAndGoingToTheBackgroundUploadsPositions() {
        launch()
        signIn()
        assertTrue(waitFor { server.log().any { it.contains("/sync/positions/users/") } })
        // The connection drops and comes back, as the system's network callbacks tell it.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val connected = cm.activeNetworkInfo
        val network = ShadowNetwork.newInstance(1)
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(network) }
        settle()
        val configs = count("GET /config/v1"); val issues = count("GET /editions/orgs/")
        shadowOf(cm).setActiveNetworkInfo(connected)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(network) }
        assertTrue(waitFor { count("GET /config/v1") > configs && count("GET /editions/orgs/") > issues })

        // A first position is uploaded at once; the next waits 30 s after it, unless the app goes to the background.
        val service = Provider.positionSyncService.get()!!.value!!
        val store = service.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(service)
            as fi.selbenix.common.reducerstore.ReducerStore<*, PositionSyncCommand>
        val book = UUID.fromString("10000000-0000-4000-8000-000000000003")
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 1100, 0.1)))
        assertTrue(waitFor { server.log().any { it.startsWith("POST /sync/positions/positions") } })
        settle(3)
        val uploads = count("POST /sync/positions/positions")
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 2200, 0.2)))
        settle(3)
        assertTrue(count("POST /sync/positions/positions") == uploads)
        controller.pause().stop()
        assertTrue(waitFor(5) { count("POST /sync/positions/positions") > uploads })
        settle(3)
        // In the background, the next position goes up 30 s after the last upload.
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 3300, 0.3)))
        settle(3)
        assertTrue(count("POST /sync/positions/positions") == uploads + 1)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        assertTrue(waitFor(5) { count("POST /sync/positions/positions") > uploads + 1 })

        // An upload that fails while the server can't be reached doesn't stop the next one.
        val port = java.net.URL(server.baseUrl()).port
        assertTrue(waitFor { !(store.currentValue as PositionSyncState).hasScheduledUpload })
        server.stop()
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 4400, 0.4)))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        // The download's three retries, 1, 3 and 5 s apart, are spent before the server is back.
        waitFor(12) { false }
        server.start(port)
        val failed = count("POST /sync/positions/positions")
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 5500, 0.5)))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        assertTrue(waitFor(5) { count("POST /sync/positions/positions") > failed })
    }
}
