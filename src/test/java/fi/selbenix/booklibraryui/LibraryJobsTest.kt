/*
 * Robolectric tests of the library tab, details, reading list, ratings, mark-as-read, podcasts,
 * analytics and audiobook downloads, from a signed-in or signed-out start. LibraryJobs supplies
 * the shared steps: text taps rooted at the showing dialog, tab reselection, reading the filter
 * picker as name-to-count pairs, and reading BookLibraryHolder's entries. The signed-in and
 * signed-out classes cache their activity in a companion, so the tests of one class share a
 * session and start from whatever the previous test left. That is why most of them open a tab
 * first, returning it to its first screen. Results are checked on screen, in the library's state,
 * in the reading list and in the stub server's log.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.fragments.PodcastListFragment
import fi.selbenix.booksappui.LoginViewTest
import fi.selbenix.common.Guid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testsupport.Device

/**
 * Guids of the stub's items, used where a test reads a library entry or searches the server log.
 */
private const val LIGHTHOUSE = "10000000-0000-4000-8000-000000000001"
private const val NORTHERN_LIGHTS = "10000000-0000-4000-8000-000000000002"
private const val STORIES = "10000000-0000-4000-8000-000000000003"
private const val MORNING_COFFEE = "10000000-0000-4000-8000-000000000005"

/** The library's, the details' and the podcasts' screens, reached from the app's start (a tall screen: Featured's logo header leaves the recommendations below a phone's fold). */
@Config(qualifiers = "w360dp-h900dp")
abstract class LibraryJobs : LoginViewTest() {
    /**
     * Same rule as the other tests' root: the latest dialog only while it shows, otherwise the
     * activity.
     */
    fun root(activity: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /**
     * The default for under is taken once, when tap is called. A dialog that opens during the wait
     * is not searched unless the caller passes it.
     */
    fun tap(activity: Activity, text: String, under: View = root(activity)) {
        assertTrue("no $text in ${texts(under)}", waitFor { viewWithText(under, text) != null })
        var view: View? = viewWithText(under, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    fun shows(activity: Activity, vararg wanted: String) =
        assertTrue("${wanted.toList()} not in ${texts(root(activity))}", waitFor { texts(root(activity)).containsAll(wanted.toList()) })

    /** Downloads Featured's book of the week from its details, then opens the Library tab. */
    fun downloadTheBookOfTheWeekAndOpenTheLibrary(a: Activity) {
        // Starting from Featured's first screen makes "Book of the week" reachable, whatever
        // screen the shared session was left on.
        tab(a, "Etusivu")
        tap(a, "Book of the week")
        tap(a, "Download")
        shows(a, "Downloaded")
        tab(a, "Kirjahylly")
    }

    /** Selects the tab and taps it again, which takes it back to its first screen. */
    fun tab(activity: Activity, name: String) {
        // The tap selects the tab. Assigning the bar's current item to itself then makes it act as
        // a repeated selection, which returns the tab to its first screen.
        tap(activity, name)
        val bar = bar(activity.window.decorView)!!
        bar.selectedItemId = bar.selectedItemId
        settle()
    }

    /**
     * Depth-first, this returns the first BottomNavigationView in child order, or null when there
     * is none; the !! in tab then fails.
     */
    private fun bar(v: View): BottomNavigationView? =
        v as? BottomNavigationView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { bar(g.getChildAt(it)) } }

    /**
     * Opens the filter picker and waits until its list has rows. It then reads the list's texts in
     * pairs, assuming each row gives its name followed by its count.
     */
    fun filterCounts(a: Activity): Map<String, String> {
        a.findViewById<View>(R.id.booklibraryui_media_filter_picker_item).performClick()
        settle()
        val list = a.findViewById<RecyclerView>(R.id.booklibraryuiFilterList)
        assertTrue(waitFor { list.adapter!!.itemCount > 0 })
        // For example, ["Kaikki", "1", "E-kirjat", "1"] gives {Kaikki=1, E-kirjat=1}. An odd last
        // text maps to "".
        return texts(list).chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    }

    fun pickFilter(a: Activity, name: String) {
        // The search is limited to the filter list because the chosen filter's name also shows on
        // the library screen, and that copy must not be tapped.
        tap(a, name, a.findViewById<RecyclerView>(R.id.booklibraryuiFilterList))
    }

    /**
     * Throws if the guid doesn't parse or the library has no such book.
     */
    fun entry(guid: String) = BookLibraryHolder.bookLibrary!!.book(Guid.newGuid(guid)!!)!!

    fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The launch (signed out), its login view skipped. */
    fun signedOut(): Activity {
        // The login view is dismissed before the main activity is taken from the controller.
        loginView().get().findViewById<View>(R.id.login_view_dismiss).performClick()
        device.follow()
        return controller.get().also { settle() }
    }

    fun signedIn(email: String): Activity {
        signIn(email)
        // The account's alert (no subscription) shows once after sign-in.
        waitFor(5) { ShadowDialog.getShownDialogs().any { it.isShowing } }
        // Every shown dialog is closed, so root() falls back to the activity.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        return controller.get().also { settle() }
    }
}

/** Signed in: the download joins the reading list, which the library filters; ratings. One sign-in for the class. */
class LibrarySignedInTest : LibraryJobs() {
    /**
     * JUnit makes a new instance for each test, so the shared activity and token live in the
     * companion. Signing in happens once for the whole class.
     */
    companion object {
        private var main: Activity? = null
        private var token: String? = null
    }

    /**
     * The token is read right after sign-in and is used for the test's own requests to the server.
     */
    private fun main(): Activity = main ?: signedIn("shelf@example.com").also { main = it; token = prefs.getString("alpo_token", null) }

    @Test
    fun libraryFiltersTheDownloadedEbookAndEditModeDeletesIt() {
        val a = main()
        downloadTheBookOfTheWeekAndOpenTheLibrary(a)
        shows(a, "The Lighthouse Keeper")
        val counts = filterCounts(a)
        // The one downloaded e-book counts under all, e-books and downloaded, and 0 everywhere
        // else.
        assertEquals(mapOf("Kaikki" to "1", "E-kirjat" to "1", "Äänikirjat" to "0", "Musiikki" to "0", "Soittolistat" to "0",
            "Podcastit" to "0", "Ladatut" to "1", "Luetut" to "0"), counts)
        pickFilter(a, "Äänikirjat")
        // After the pick, the e-book is hidden and the chosen filter's name is on screen.
        assertTrue(waitFor { !texts(a).contains("The Lighthouse Keeper") && texts(a).contains("Äänikirjat") })
        // The picker is reopened before each pick; its counts are not checked here.
        filterCounts(a)
        pickFilter(a, "E-kirjat")
        shows(a, "The Lighthouse Keeper")
        filterCounts(a)
        pickFilter(a, "Kaikki")
        shows(a, "The Lighthouse Keeper")
        // Edit mode: select the book, delete, confirm.
        a.findViewById<View>(R.id.booklibraryui_action_bar_delete_mode_button).performClick()
        settle()
        tap(a, "The Lighthouse Keeper")
        a.findViewById<View>(R.id.booklibraryui_edit_mode_delete_button).performClick()
        settle()
        tap(a, string(R.string.booklibraryui_delete_books_alert_delete))
        assertTrue(waitFor { !texts(a).contains("The Lighthouse Keeper") })
        // Deleting in edit mode takes the book off the reading list and, in time, off the disk.
        assertFalse(Provider.readingListController.get()!!.readingListContainsGuid(Guid.newGuid(LIGHTHOUSE)!!))
        assertTrue(waitFor { !entry(LIGHTHOUSE).isAnythingFullyDownloaded() })
    }

    @Test
    fun readingListToggleAddsAndRemovesWhenSignedIn() {
        val a = main()
        tab(a, "Kaikki kirjat")
        tap(a, "Nonfiction")
        tap(a, "Stories for the Road")
        tap(a, "Lisää kirjahyllyyn")
        shows(a, "In my list")
        tap(a, "In my list")
        // Tapping "In my list" asks for confirmation, and the delete answer takes the book off the
        // list.
        tap(a, string(R.string.booklibraryui_delete_book_alert_delete))
        shows(a, "Lisää kirjahyllyyn")
    }

    /**
     * Reads the server's read-books list as the signed-in user, using the token saved at sign-in.
     */
    private fun serverReadBooks(): String = serverRequest("GET", "/sync/read-books", token).inputStream.reader().readText()

    private fun actionsMenu(a: Activity) {
        ShadowDialog.getLatestDialog()?.dismiss()
        settle()
        a.findViewById<View>(R.id.booklibraryui_action_bar_right_button).performClick()
        settle()
    }

    @Test
    fun markReadAndUnreadFromTheActionsMenuReachTheServer() {
        val a = main()
        tab(a, "Kaikki kirjat")
        tap(a, "Nonfiction")
        tap(a, "Stories for the Road")
        shows(a, "Harbour Press")
        actionsMenu(a)
        tap(a, string(R.string.booklibraryui_book_actions_mark_as_read))
        // The server is polled until the mark reaches it; the unmark check below polls the same
        // way.
        assertTrue(waitFor { serverReadBooks().contains(STORIES) })
        actionsMenu(a)
        tap(a, string(R.string.booklibraryui_book_actions_mark_as_unread))
        assertTrue(waitFor { !serverReadBooks().contains(STORIES) })
        actionsMenu(a)
        // After the unmark, the menu offers mark-as-read again.
        shows(a, string(R.string.booklibraryui_book_actions_mark_as_read))
        // No dialog is left for the next test sharing this activity.
        ShadowDialog.getLatestDialog()?.dismiss()
        settle()
    }

    @Test
    fun aRatingIsPostedAndShownInTheSummary() {
        val a = main()
        tab(a, "Kaikki kirjat")
        tap(a, "Nonfiction")
        tap(a, "Daily Gazette")
        tap(a, "Rate")
        // The rating is set on the dialog's own RatingBar before sending.
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.booklibraryuiRateBookRating).rating = 4f
        tap(a, string(R.string.booklibraryui_detail_rate_book_send))
        // The summary shows the rated state, the value 4 and a count of one review.
        shows(a, "Rated", "4", "1 review")
        assertTrue(server.log().any { it.contains("POST /ratings/10000000-0000-4000-8000-000000000009") })
    }
}

/** Signed out: the reading list's login rule, and a non-free item's download refused. */
class LibrarySignedOutTest : LibraryJobs() {
    companion object {
        private var main: Activity? = null
    }

    /**
     * Launched once, signed out, for all tests of this class.
     */
    private fun main(): Activity = main ?: signedOut().also { main = it }

    @Test
    fun theReadingListToggleAsksForLogin() {
        val a = main()
        tab(a, "Kaikki kirjat")
        tap(a, "Nonfiction")
        tap(a, "Stories for the Road")
        tap(a, "Lisää kirjahyllyyn")
        // Not signed in, the toggle shows a toast and the button stays as it was.
        assertTrue(toastSaying(R.string.booklibraryui_detail_reading_list_not_logged_in))
        shows(a, "Lisää kirjahyllyyn")
    }

    @Test
    fun aNonFreeDownloadWithoutATokenIsRefusedAndLeavesTheItemNotDownloaded() {
        val a = main()
        tab(a, "Etusivu")
        tap(a, "Northern Lights")
        shows(a, "Boreal Books", "Download")
        tap(a, "Download")
        val entry = entry(NORTHERN_LIGHTS)
        // The attempt is let finish before checking that neither the e-book nor the audiobook
        // state is on disk.
        assertTrue(waitFor { !entry.isAnythingDownloading() })
        assertFalse(listOf(entry.epubState, entry.audiobookState).any { fi.selbenix.booklibraryui.library.BookLibraryEntry.isOnDisk(it) })
        shows(a, "Download")
        // Refused before asking: no token, so no download info is requested.
        assertFalse(server.log().any { it.contains("/download/$NORTHERN_LIGHTS") })
    }

    @Test
    fun aFreeDownloadSignedOutStaysOutOfTheReadingListAndShowsUnderDownloaded() {
        val a = main()
        downloadTheBookOfTheWeekAndOpenTheLibrary(a)
        shows(a, "Kaikki")
        assertFalse(texts(a).contains("The Lighthouse Keeper"))
        // Signed out, the download is not counted under all, but it is counted under downloaded.
        assertEquals("0" to "1", filterCounts(a).let { it["Kaikki"] to it["Ladatut"] })
        pickFilter(a, "Ladatut")
        shows(a, "Ladatut", "The Lighthouse Keeper")
    }
}

/** The podcasts tab: a podcast item opens its list; a list that mixes formats filters to what has audio. */
class PodcastsTest : LibraryJobs() {
    @Test
    fun aPodcastItemOpensItsEpisodesAndAMixedListFiltersAudiobooks() {
        val a = signedOut()
        tab(a, "Podcastit")
        shows(a, "Podcast picks", "2 episodes")
        tap(a, "Podcast picks")
        shows(a, "Morning Coffee", "Deep Dive")
        // All episodes are audio: no format selector.
        assertEquals(View.GONE, a.findViewById<View>(R.id.fragmentLibraryBookType).visibility)
        // A list mixing a podcast episode and an e-book is opened directly, so the format selector
        // has something to filter.
        BookLibraryController.openFragmentInCurrentTab(PodcastListFragment.createBookListFragment("Mixed", listOf(Guid.newGuid(MORNING_COFFEE)!!, Guid.newGuid(LIGHTHOUSE)!!)))
        settle()
        shows(a, "Mixed", "Morning Coffee", "The Lighthouse Keeper")
        // The audiobook filter keeps only the item that has audio.
        tap(a, "Äänikirjat")
        assertTrue(waitFor { texts(a).contains("Morning Coffee") && !texts(a).contains("The Lighthouse Keeper") })
        tap(a, "Kaikki")
        shows(a, "Morning Coffee", "The Lighthouse Keeper")
    }
}

/** A download from the details (signed out) posts a book event, under an analytics config with a consent-gated attribute. */
class DetailsDownloadTest : LibraryJobs() {
    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun downloadEventTemplate() {
            // Set before any test in the class launches the app. The event posts its name and
            // attributes to the stub's analytics URL, and BookAuthor is tied to the "marketing"
            // consent key.
            server.setAppconfigValue("analytics_config", """{"events": {"Did start offline book download": [{"url": "{{base}}/analytics/events",
                "method": "POST", "body": "{\"event\": \"{{event.name}}\", \"attributes\": {{{attributes}}}}"}]},
                "attributes_requiring_privacy_policy_consent_keys": [{"key": "marketing", "attributes": ["BookAuthor"]}]}""")
        }
    }

    @Test
    fun aBookEventIsPostedWithoutItsConsentGatedAttribute() {
        val a = signedOut()
        tab(a, "Etusivu")
        tap(a, "Book of the week")
        tap(a, "Download")
        assertTrue(waitFor { server.analyticsEvents().any { it.contains("The Lighthouse Keeper") } })
        // The first posted event that names the book is parsed as JSON.
        val event = org.json.JSONObject(server.analyticsEvents().first { it.contains("The Lighthouse Keeper") })
        assertEquals("Did start offline book download", event.getString("event"))
        val attributes = event.getJSONObject("attributes")
        assertEquals("Harbour Press", attributes.getString("BookPublisher"))
        // No consent is known, so the attribute bound to the "marketing" consent is left out.
        assertFalse(attributes.toString(), attributes.has("BookAuthor"))
    }
}

/** D19, in its own app: ExoPlayer's download manager watches the network of the first application it was made in. */
class AudiobookDownloadTest : LibraryJobs() {
    @Test
    fun anAudiobookDownloadFromItsDetailsReachesDownloaded() {
        val a = signedOut()
        // Called before the download starts, so the download manager sees a validated network.
        Device.validatedNetwork()
        tab(a, "Kaikki kirjat")
        tap(a, "Nonfiction")
        tap(a, "Stories for the Road")
        tap(a, "Download")
        // An audiobook download fetches several files, so this wait is longer than the others.
        assertTrue(waitFor(40) { entry(STORIES).audiobookState == fi.selbenix.booklibraryui.library.BookLibraryEntry.State.DOWNLOADED })
        shows(a, "Downloaded")
        // The template builds both tracks' ids, for example "31" gives ...000000000031. Each
        // track's media must have been fetched.
        assertTrue(listOf("31", "32").all { t -> server.log().any { it.startsWith("GET /media/20000000-0000-4000-8000-0000000000$t/audio.mp4") } })
    }
}
