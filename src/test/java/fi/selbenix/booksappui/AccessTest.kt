/*
 * Checks who may open what: a free book while signed out, paid books and issues refused with the
 * entitlements alert, a downloaded paid book opened offline only within the token's grace period,
 * and an open reader closed when the token is revoked. A successful open is detected by a started
 * activity on the shadow of the main activity. Activities already queued by signing in are drained
 * first, so only the open being tested counts. openEpub and dialogShows are shared helpers for
 * these tests.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Guid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.PaidAccounts
import testsupport.AppTest
import java.util.Date

/**
 * Guids of the stub server's books; PAID_BOOK opens only once PaidAccounts.setPaid marks the
 * account as paid.
 */
const val FREE_BOOK = "10000000-0000-4000-8000-000000000001"
const val PAID_BOOK = "10000000-0000-4000-8000-000000000002"

/** Opens an e-book the way the details view's Read button does, then asks the loader to go on. */
fun openEpub(main: Activity, guid: String) {
    val entry = BookLibraryHolder.bookLibrary!!.book(Guid.newGuid(guid)!!)!!
    Provider.bookLoadingController.openEpub(entry, main)
    Provider.bookLoadingController.startOpeningBookIfPending(entry, BookType.EPUB, main)
}

/**
 * Looks at every dialog that has been shown, counting only those still showing whose view tree
 * contains the text.
 */
fun AppTest.dialogShows(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window!!.decorView).contains(text) }

class AlertTest : AppTest() {
    @Test
    fun entitlementsAlertReachesTheActivity() {
        val main = launch()
        AlertBroadcaster.entitlementsErrorAlert(RuntimeEnvironment.getApplication())
        assertTrue(waitFor(5) { dialogShows(main.getString(R.string.entitlements_error_title)) })
    }
}

class FreeBookTest : AppTest() {
    @Test
    fun freeBookOpensWhileSignedOut() {
        val main = launch()
        assertTrue(waitFor { BookLibraryHolder.bookLibrary?.book(Guid.newGuid(FREE_BOOK)!!) != null })
        openEpub(main, FREE_BOOK)
        // The first open may not start the reader at once, so the open is repeated on each poll
        // until an activity start is queued.
        assertTrue(waitFor { openEpub(main, FREE_BOOK); shadowOf(main).nextStartedActivity != null })
    }
}

/** A non-free book for a signed-in account without a subscription: its download gets 403 and the entitlements alert shows; paid, it opens. */
class PaidBookTest : LoginViewTest() {
    @Test
    fun nonFreeBookRefusedUnpaidOpenedPaid() {
        val main = signIn("gate@example.com")
        // Each nextStartedActivity call removes one queued intent; the loop empties the queue so
        // that the null check further down sees only what the open started.
        while (shadowOf(main).nextStartedActivity != null) Unit
        openEpub(main, PAID_BOOK)
        assertTrue(waitFor { dialogShows(main.getString(R.string.entitlements_error_title)) })
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // Once the account is marked paid, the same book opens; the open is repeated on each poll
        // until the reader starts.
        PaidAccounts.setPaid(server, "gate@example.com", true)
        assertTrue(waitFor { openEpub(main, PAID_BOOK); shadowOf(main).nextStartedActivity != null })
    }
}

/** A non-free e-paper issue for a signed-in account without a subscription is refused with the entitlements alert. */
class PaidIssueTest : LoginViewTest() {
    @Test
    fun nonFreeIssueRefusedForAnUnpaidAccount() {
        val main = signIn("issue@example.com")
        val library = BookLibraryHolder.bookLibrary!!
        // The editions library is reached through a private field of the book library.
        val editions = library.javaClass.getDeclaredField("editionsLibrary").apply { isAccessible = true }.get(library) as fi.selbenix.editions.Editions
        val paid = java.util.UUID.fromString("30000000-0000-4000-8000-000000000002")
        // The issue must be in the editions list before its download is asked for.
        assertTrue(waitFor { editions.getEditionProvider().editions().contains(paid) })
        // No alert is showing yet, so the alert checked later comes from this download.
        assertTrue(!dialogShows(main.getString(R.string.entitlements_error_title)))
        var refused = false
        var other: String? = null
        editions.editionPresenter.downloadEdition(paid, object : fi.selbenix.editions.DownloadProgressListener {
            override fun editionWillStartDownload(editionId: java.util.UUID) {}
            override fun editionDownloadProgress(editionId: java.util.UUID, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, totalBytes: Long) {}
            override fun editionDidDownload(editionId: java.util.UUID) { other = "downloaded" }
            override fun editionDidFailDownload(editionId: java.util.UUID, exception: Exception) { other = exception.toString() }
            override fun editionDidFailWithNoEntitlements(editionId: java.util.UUID) { refused = true }
        })
        // The downloader reports the cancelled download, then the missing entitlements.
        assertTrue(waitFor(40) { refused })
        assertTrue(other != "downloaded")
        assertTrue(waitFor { dialogShows(main.getString(R.string.entitlements_error_title)) })
        // The signed-in user's token was sent and refused for this issue.
        assertTrue(server.log().any { it.startsWith("GET /editions/download_info/$paid") && it.endsWith("403") })
        assertTrue(server.log().none { it.contains("/editions/files/$paid") })
    }
}

/** A network error on opening a downloaded non-free book: allowed while the token's offline grace period lasts, refused with its alert after. */
class GracePeriodTest : LoginViewTest() {
    @Test
    fun networkErrorAllowedUntilTheGracePeriodEnds() {
        val main = signIn("grace@example.com")
        PaidAccounts.setPaid(server, "grace@example.com", true)
        val entry = BookLibraryHolder.bookLibrary!!.book(Guid.newGuid(PAID_BOOK)!!)!!
        // The book is downloaded while online, so it can later be opened with no network.
        Provider.bookLoadingController.loadEpub(entry)
        assertTrue(waitFor { entry.epubState == BookLibraryEntry.State.DOWNLOADED })
        val connectivity = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        while (shadowOf(main).nextStartedActivity != null) Unit
        openEpub(main, PAID_BOOK)
        // Offline, with the grace period still running, the book opens.
        assertTrue(waitFor { shadowOf(main).nextStartedActivity != null })
        // The token the app takes on its next foreground has an ended grace period.
        connectivity.setActiveNetworkInfo(online)
        // A negative period makes the server hand out a token whose grace end lies before now,
        // which the wait below checks once the app has been backgrounded and foregrounded.
        server.setOfflineGracePeriod(-3600)
        controller.pause().stop().start().resume()
        assertTrue(waitFor { BooksAppProvider.alpoUserInformation.get()?.value?.tokenData?.offlineGracePeriodEndDate?.before(Date()) == true })
        connectivity.setActiveNetworkInfo(null)
        while (shadowOf(main).nextStartedActivity != null) Unit
        openEpub(main, PAID_BOOK)
        // Offline again after the grace period has ended, the open is refused with the
        // grace-period alert and starts nothing.
        assertTrue(waitFor { dialogShows(main.getString(R.string.offline_grace_period_error_title)) })
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}

/** On foreground the app refreshes its entitlements; the token check's refusal (an entitlements error) closes the open book. */
class EntitlementsErrorTest : LoginViewTest() {
    @Test
    fun entitlementsErrorOnForegroundClosesTheOpenBook() {
        val main = signIn("revoked@example.com")
        while (shadowOf(main).nextStartedActivity != null) Unit
        var started: Intent? = null
        assertTrue(waitFor { openEpub(main, FREE_BOOK); started = shadowOf(main).nextStartedActivity; started != null })
        // The reader is built from the captured intent and set up as the activity that would have
        // been started.
        val reader = Robolectric.buildActivity(Class.forName(started!!.component!!.className).asSubclass(Activity::class.java), started).setup()
        reader.pause().stop()
        controller.pause().stop()
        // Revoked while both activities are in the background, so the refusal comes from the app's
        // check on its next foreground.
        server.revokeTokens("revoked@example.com")
        assertFalse(reader.get().isFinishing)
        controller.start().resume()
        // The verify call answered 401 is the refusal that should close the reader.
        assertTrue(waitFor { server.log().contains("GET /account/verify -> 401") })
        assertTrue(waitFor { reader.get().isFinishing })
    }
}
