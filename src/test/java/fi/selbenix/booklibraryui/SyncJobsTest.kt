/*
 * Signs a user in through the app's own email-code and entitlements gateways, then checks
 * playlist, reading-list, read-books, position sync and playlist download against the stub server.
 * The app's stores and the server's answers are checked side by side. SignedInTest keeps the token
 * from signIn, so serverGet and the post helpers act as the same user from outside the app, for
 * example as a second device. Each test calls launch, then signIn, before it uses any store or
 * server helper.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsResponse
import fi.selbenix.booksappui.entitlements.PreferencesUserInformationGateway
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.playlists.PlaylistEdit
import fi.selbenix.booklibraryui.position.AudioPosition
import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.UpdateWithAudioPosition
import fi.selbenix.common.Guid
import io.reactivex.Single
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import testsupport.Device
import java.net.URL

/** Signs in through the app's own gateways; the server calls the sync tests make with the user's token. */
abstract class SignedInTest : AppTest() {
    /**
     * Null until the sendCode step of signIn succeeds; the server helpers pass whatever is held
     * here, so a call made before signIn passes null.
     */
    var token: String? = null

    /** Signs in as the login screen does: send the email, take the code from the server, verify, store. */
    fun signIn(email: String = "sync@example.com") {
        val gateway = BooksAppProvider.emailVerifyNetworkGateway.get()!!
        // Set only from the success callback, so the code is not asked for until the server has
        // accepted the email.
        var sent = false
        gateway.sendEmail(email).successUi { sent = true }
        assertTrue(waitFor { sent })
        // The stub server keeps the code it would have mailed, and the test reads it from there.
        val code = server.codeSentTo(email)
        var response: AlpoEntitlementsResponse? = null
        // The token is kept before it is verified, and the entitlements response the verification
        // returns is needed for the stored user information.
        gateway.sendCode(email, code).successUi { t ->
            token = t
            BooksAppProvider.entitlementsProvider.get()!!.value!!.verifyToken(t).successUi { response = it }
        }.failUi { throw it }
        assertTrue(waitFor { response != null })
        (BooksAppProvider.userInformationGateway.get() as PreferencesUserInformationGateway).setUserInformation(email, null, response!!)
        settle()
    }

    /**
     * Success and failure are both captured in a Result, and waitFor polls until one of them
     * arrives. getOrThrow then returns the value or rethrows the Single's own error in the test.
     * If nothing arrives, the assertion fails before result!! is read.
     */
    fun <T> await(single: Single<T>): T {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        assertTrue(waitFor { result != null })
        return result!!.getOrThrow()
    }

    /**
     * Returns the response body as text, for checks on what the server holds.
     */
    fun serverGet(path: String): String = serverRequest("GET", path, token).inputStream.reader().readText()

    /**
     * Returns only the status code, which callers compare with 200.
     */
    fun serverPost(path: String, body: String): Int = serverRequest("POST", path, token, body).responseCode

    /**
     * Returns the body, for callers that parse keys or guids out of the server's reply.
     */
    fun serverPostBody(path: String, body: String): String = serverRequest("POST", path, token, body).inputStream.reader().readText()
}

/** Playlists, reading-list, read-books and position sync, for a user signed in through the app's own gateways. */
class SyncJobsTest : SignedInTest() {
    /**
     * Fixed track guids; the tests only put them into playlists and compare them, in order.
     */
    private val t1 = Guid.newGuid("20000000-0000-4000-8000-000000000021")!!
    private val t2 = Guid.newGuid("20000000-0000-4000-8000-000000000022")!!

    @Test
    fun playlistCreatedRenamedReorderedAndDeletedOnTheServer() {
        launch()
        signIn()
        val store = Provider.playlistStore.get()?.value
        assertNotNull(store)
        val created = await(store!!.createPlaylist(PlaylistEdit.new(listOf(t1, t2), "Drive")))
        assertTrue(serverGet("/sync/playlists").contains("\"Drive\""))
        // The edit is based on the revision returned by create, and it reverses the track order as
        // well as renaming.
        val renamed = await(store.editPlaylist(created.guid, PlaylistEdit.edit(listOf(t2, t1), "Evening", created.revision)))
        assertEquals(listOf(t2, t1), renamed.tracks)
        val listed = serverGet("/sync/playlists")
        // The order on the server is checked by where each guid first appears in the listing text:
        // t2 must come before t1.
        assertTrue(listed, listed.contains("\"Evening\"") && listed.indexOf(t2.toString()) < listed.indexOf(t1.toString()))
        assertEquals("Evening", store.playlist(created.guid)?.name)
        await(store.deletePlaylist(created.guid))
        assertTrue(!serverGet("/sync/playlists").contains(created.guid.toString()))
        assertEquals(null, store.playlist(created.guid))
    }

    @Test
    fun aTrackDraggedOnThePlaylistScreenMovesThatTrackWhenAnEarlierOneIsNotInTheLibrary() {
        val main = launch()
        signIn()
        val store = Provider.playlistStore.get()!!.value!!
        // An audiobook's chapter: the library has no album track for it, so the screen leaves it out.
        val gone = t1
        val a = Guid.newGuid("20000000-0000-4000-8000-000000000071")!!
        val b = Guid.newGuid("20000000-0000-4000-8000-000000000072")!!
        val playlist = await(store.createPlaylist(PlaylistEdit.new(listOf(gone, a, b), "Tones")))
        val fragment = fi.selbenix.booklibraryui.fragments.PlaylistFragment.create(playlist)
        BookLibraryController.openFragmentInCurrentTab(fragment)
        assertTrue(waitFor { fragment.view != null })
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.booklibraryui_playlist_recycler_view)
        // Rows only get view holders once they are laid out, so the list is scrolled until rows 1
        // and 2 are both bound.
        list.scrollToPosition(2)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(1) != null && list.findViewHolderForAdapterPosition(2) != null })
        val edit = fragment.requireView().findViewById<android.view.View>(R.id.booklibraryui_action_bar_playlist_edit_button)
        // The first click enters editing and the second one, after the move, ends it; the new
        // order is expected in the store only after that.
        edit.performClick()
        settle(3)
        // Its first row, A 440, is dragged onto B 494, as the screen's touch helper reports a drag.
        val helper = fragment.javaClass.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(fragment)
        val callback = androidx.recyclerview.widget.ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as androidx.recyclerview.widget.ItemTouchHelper.Callback
        // Adapter position 1 is the first shown track row, A, and position 2 is B; the hidden
        // track has no row.
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(2)!!))
        edit.performClick()
        // Worked case: the stored list [gone, a, b] must become [gone, b, a]. The hidden track
        // keeps its place and only A and B swap, so the screen's row positions have to be mapped
        // onto the full track list.
        assertTrue(waitFor { store.playlist(playlist.guid)?.tracks == listOf(gone, b, a) })
    }

    @Test
    fun aStaleRevisionRefreshesAndRetriesOnce() {
        launch()
        signIn()
        val store = Provider.playlistStore.get()!!.value!!
        val created = await(store.createPlaylist(PlaylistEdit.new(listOf(t1), "Old")))
        // Another device edits it, so the revision held here is stale.
        assertEquals(200, serverPost("/sync/playlists/${created.guid}", """{"name":"Elsewhere","previous_revision":${created.revision}}"""))
        val edited = await(store.editPlaylist(created.guid, PlaylistEdit.edit(listOf(t1, t2), "Mine", created.revision)))
        assertEquals("Mine", edited.name)
        // Worked case: created.revision plus one for the other device's edit, plus one for this
        // edit. This shows the store fetched the current revision and retried once, and the final
        // name shows the retry won.
        assertEquals(created.revision + 2, edited.revision)
        assertTrue(serverGet("/sync/playlists").contains("\"Mine\""))
    }

    @Test
    fun aReadingListEditMadeOfflineReachesTheServerLaterAndARemovalThereIsAppliedHere() {
        launch()
        signIn()
        val controller = Provider.readingListController.get()!!
        val book = Guid.newGuid("10000000-0000-4000-8000-000000000001")!!
        // The port is kept so the server can come back where the app already sends its requests.
        val port = URL(server.baseUrl()).port
        server.stop()
        controller.addToReadingList(book)
        settle()
        // While the server is down, the addition is held locally.
        assertTrue(controller.readingListContainsGuid(book))
        server.start(port)
        // Nothing reached the server while it was down; the refresh that follows is what delivers
        // the pending addition.
        assertTrue(!serverGet("/sync/reading-list").contains(book.toString()))
        controller.refreshRemoteReadingList()
        assertTrue(waitFor { serverGet("/sync/reading-list").contains(book.toString()) })
        // Removed on another device: the next refresh takes it off here.
        assertEquals(200, serverPost("/sync/reading-list", """{"edits":[{"contentGuid":"$book","newState":"removed","changedAt":"2100-01-01T00:00:00Z"}]}"""))
        controller.refreshRemoteReadingList()
        assertTrue(waitFor { !controller.readingListContainsGuid(book) })
    }

    @Test
    fun aBookMarkedReadShowsUnderCompletedAndReachesTheServer() {
        launch()
        signIn()
        val book = Guid.newGuid("10000000-0000-4000-8000-000000000002")!!
        Provider.readingListController.get()!!.addToReadingList(book)
        Provider.readBooksListStore.get()!!.value!!.setCompleted(book, true)
        assertTrue(waitFor { serverGet("/sync/read-books").contains(book.toString()) })
        val bookLibrary = BookLibraryHolder.bookLibrary!!
        // The result is paired with the requested filters in the same order, so index 0 is
        // COMPLETED and index 1 is ALL.
        val filtered = await(Provider.libraryFilterController.get()!!.apply(listOf(Filter.COMPLETED, Filter.ALL), bookLibrary, Provider.playlistStore.get()?.value))
        assertEquals(listOf(book), filtered[0].second.map { it.guid })
        assertTrue(filtered[1].second.size >= 1)
    }

    @Test
    fun aPositionUploadedHereIsReadBackOnASecondDeviceAndItsPositionReadHere() {
        launch()
        signIn()
        val service = Provider.positionSyncService.get()!!.value!!
        // Waits until the service has reached the positions users endpoint, before any position is
        // sent.
        assertTrue(waitFor { server.log().any { it.contains("/sync/positions/users/") } })
        val book = java.util.UUID.fromString("10000000-0000-4000-8000-000000000003")
        // The position a player reports (as PositionEventBridge hands it on), then the upload.
        val store = PositionSyncService::class.java.getDeclaredField("store").apply { isAccessible = true }.get(service)
            as fi.selbenix.common.reducerstore.ReducerStore<*, PositionSyncCommand>
        store.send(UpdateWithAudioPosition(book, AudioPosition(1, 4200, 0.25)))
        // Asks for the upload at once instead of waiting for a scheduled one.
        service.uploadPositions()
        // A second device of the same user: register the user and a device, read the positions.
        val userKey = Regex("\"user_key\"\\s*:\\s*\"([^\"]+)").find(serverPostBody("/sync/positions/users", "{}"))!!.groupValues[1]
        val deviceKey = Regex("\"device_key\"\\s*:\\s*\"([^\"]+)").find(serverPostBody("/sync/positions/devices", """{"user_key":"$userKey"}"""))!!.groupValues[1]
        var listed = ""
        // Each poll fetches the list again, and listed keeps the last body for the message of the
        // next assertion.
        assertTrue(waitFor { listed = serverGet("/sync/positions/users/$userKey/positions"); listed.contains(book.toString()) })
        assertTrue(listed, listed.contains("4200"))
        // The second device moves on, later (the server's times are in seconds); this device reads it as the other device's position.
        Thread.sleep(1100)
        // content_id is taken as a raw JSON element, so it is written into the next body with its
        // JSON form unchanged.
        val contentId = com.google.gson.JsonParser.parseString(listed).asJsonObject["positions"].asJsonArray[0].asJsonObject["content_id"]
        serverPostBody("/sync/positions/positions", """{"user_key":"$userKey","device_key":"$deviceKey","content_id":$contentId,"position":{"audio":{"file_index":2,"position_in_file":900,"progress":0.5}}}""")
        // After the refresh, the other device's position, with file index 2, should be reported
        // rather than this device's own upload with index 1.
        service.refresh()
        assertTrue(waitFor { service.latestAudioPositionOnOtherDevice(book) != null })
        assertEquals(2, service.latestAudioPositionOnOtherDevice(book)!!.fileIndex)
        // A third device moves on later still: of the two other devices, the latest one counts.
        val thirdDeviceKey = Regex("\"device_key\"\\s*:\\s*\"([^\"]+)").find(serverPostBody("/sync/positions/devices", """{"user_key":"$userKey"}"""))!!.groupValues[1]
        Thread.sleep(1100)
        serverPostBody("/sync/positions/positions", """{"user_key":"$userKey","device_key":"$thirdDeviceKey","content_id":$contentId,"position":{"audio":{"file_index":3,"position_in_file":100,"progress":0.75}}}""")
        service.refresh()
        // The third device posted later than the second, so its file index 3 replaces 2.
        assertTrue(waitFor { service.latestAudioPositionOnOtherDevice(book)!!.fileIndex == 3 })
    }

    @Test
    fun playlistsMadeAndDeletedElsewhereFollowOnRefreshAndAnUnchangedListIsNotRefetched() {
        launch()
        signIn()
        val store = Provider.playlistStore.get()!!.value!!
        // The playlist is made only on the server, and its guid is parsed from the reply.
        val made = com.google.gson.JsonParser.parseString(serverPostBody("/sync/playlists", """{"name":"Shared","tracks":["$t1"]}""")).asJsonObject["guid"].asString
        val guid = Guid.newGuid(made)!!
        await(store.refresh())
        assertEquals("Shared", store.playlist(guid)?.name)
        // Nothing has changed, so the last playlists GET in the log should end in 304 while the
        // store keeps the playlist it already has.
        await(store.refresh())
        assertTrue(server.log().last { it.startsWith("GET /sync/playlists") }.endsWith("304"))
        assertEquals("Shared", store.playlist(guid)?.name)
        // Deleted only on the server; the next refresh should drop it from the store.
        assertEquals(200, serverRequest("DELETE", "/sync/playlists/$made", token).responseCode)
        await(store.refresh())
        assertEquals(null, store.playlist(guid))
    }

}

/** F31, in its own app: the download manager watches the network of the first application it was made in. */
class PlaylistDownloadTest : SignedInTest() {
    @Test
    fun aPlaylistOpenedShowsItsTracksAndItsDownloadActionDownloadsThem() {
        val main = launch()
        Device.validatedNetwork()
        signIn()
        val store = Provider.playlistStore.get()!!.value!!
        val a = Guid.newGuid("20000000-0000-4000-8000-000000000071")!!
        val b = Guid.newGuid("20000000-0000-4000-8000-000000000072")!!
        val playlist = await(store.createPlaylist(PlaylistEdit.new(listOf(a, b), "Tones")))
        // As a playlist row of the Library opens it.
        BookLibraryController.openFragmentInCurrentTab(fi.selbenix.booklibraryui.fragments.PlaylistFragment.create(playlist))
        // The download action of the playlist's header, then its tracks below it.
        val download = main.getString(R.string.booklibraryui_detail_secondary_download_unselected)
        // Waits for the header's download label; the clickable view is the label's parent.
        assertTrue(waitFor { viewWithText(main.window.decorView, download) != null })
        (viewWithText(main.window.decorView, download)!!.parent as android.view.View).performClick()
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.booklibraryui_playlist_recycler_view)
        // Each row is scrolled into view so it is bound and its track name becomes visible text.
        list.scrollToPosition(1)
        assertTrue(waitFor { texts(main).contains("A 440") })
        list.scrollToPosition(2)
        assertTrue(waitFor { texts(main).contains("B 494") })
        // The playlist counts as downloaded once its disk state is DOWNLOADED, and each track's
        // audio file must also have been requested from the server.
        assertTrue(waitFor(40) { store.downloadState(playlist.guid)?.diskState == fi.selbenix.booklibraryui.audiobooks.Audiobook.DiskState.DOWNLOADED })
        assertTrue(listOf(a, b).all { t -> server.log().any { it.startsWith("GET /media/$t/audio.mp4") } })
        list.scrollToPosition(0)
        // Back at the header, the label should have switched to the selected download text.
        assertTrue(waitFor { texts(main).contains(main.getString(R.string.booklibraryui_detail_secondary_download_selected)) })
    }
}
