package fi.selbenix.booksappui

import android.app.Activity
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Guid
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest

private const val FREE_BOOK = "10000000-0000-4000-8000-000000000001"

/** Opens an e-book the way the details view's Read button does, then asks the loader to go on. */
fun openEpub(main: Activity, guid: String) {
    val entry = BookLibraryHolder.bookLibrary!!.book(Guid.newGuid(guid)!!)!!
    Provider.bookLoadingController.openEpub(entry, main)
    Provider.bookLoadingController.startOpeningBookIfPending(entry, BookType.EPUB, main)
}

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
        assertTrue(waitFor { openEpub(main, FREE_BOOK); shadowOf(main).nextStartedActivity != null })
    }
}
