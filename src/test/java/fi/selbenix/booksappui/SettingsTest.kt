/*
 * Drives the Settings screen of the running app under Robolectric: a signed-in user opens it, its
 * rows are bound off-screen through the adapter and their texts checked, and rows are clicked to
 * follow where they lead. openSettings waits until the list has rows, so the tests call it only
 * after signIn has given back the main activity. SettingsTest checks the subscription, account,
 * help and version rows and the account page's close callback. SignOutTest gives a user a
 * downloaded book, a reading-list entry and a completed mark, signs out, and checks that each is
 * cleared.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.PaidAccounts
import testsupport.AppTest

/** Opens Settings with the Featured header's settings button; gives its list once it has rows. */
fun AppTest.openSettings(main: Activity): RecyclerView {
    main.findViewById<View>(R.id.booklibraryuiSettingsButton).performClick()
    // Until the Settings list exists the lookup gives null, which counts as zero rows, so this
    // wait also covers the screen still being created.
    assertTrue(waitFor { (main.findViewById<RecyclerView>(R.id.settings_list_view)?.adapter?.itemCount ?: 0) > 0 })
    return main.findViewById(R.id.settings_list_view)
}

/** Every row of the list as its adapter binds it (the list may be longer than the screen). */
@Suppress("UNCHECKED_CAST")
fun rows(list: RecyclerView): List<View> {
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Each position gets a fresh holder of its own view type and is bound into it. For example, 9
    // items give 9 views in list order, none of them the views attached to the list.
    return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView }
}

class SettingsTest : LoginViewTest() {
    /**
     * first throws NoSuchElementException when no row holds the exact text, which fails the test.
     */
    fun AppTest.row(list: RecyclerView, text: String) = rows(list).first { texts(it).contains(text) }

    @Test
    fun settingsShowSubscriptionAccountLinksHelpAndVersion() {
        // Marks the account as paid on the server before sign-in, so the subscription row shows
        // the will-renew title and subtitle checked below.
        PaidAccounts.setPaid(server, "settings@example.com", true)
        val main = signIn("settings@example.com")
        // The verify calls made so far are counted before Settings opens, so the wait below passes
        // only on a call made after it.
        val checks = server.log().count { it.startsWith("GET /account/verify") }
        val list = openSettings(main)
        // Settings refreshes the entitlements.
        assertTrue(waitFor { server.log().count { it.startsWith("GET /account/verify") } > checks })
        val shown = rows(list).map { texts(it) }
        // shown[0] is the subscription row. Its title is at index 0 and its subtitle at index 2,
        // so the row holds at least three texts.
        assertEquals(main.getString(R.string.subscription_title_will_renew), shown[0][0])
        assertEquals(main.getString(R.string.subscription_subtitle_will_renew), shown[0][2])
        for (text in listOf(R.string.manage_account, R.string.sign_out, R.string.help, R.string.faq, R.string.privacy_policy)) {
            assertTrue(shown.any { it.contains(main.getString(text)) })
        }
        assertEquals(listOf(main.packageManager.getPackageInfo(main.packageName, 0).versionName), shown.last())
        // The account link the sign-in service gives opens in the app's web view, closed by its callback URL.
        while (shadowOf(main).nextStartedActivity != null) Unit
        row(list, "Account settings@example.com").performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val web = page.findViewById<WebView>(R.id.booksappui_web_view)
        assertEquals(server.baseUrl() + "/pages/account", shadowOf(web).lastLoadedUrl)
        assertFalse(page.isFinishing)
        // Hands the web view client a navigation to the close-window callback URL. The page was
        // not finishing before this and must be finishing after it.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://books.example/__app_callback/close_window"))
        assertTrue(page.isFinishing)
        // The help links open in a custom tab.
        row(list, main.getString(R.string.faq)).performClick()
        val tab = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to server.baseUrl() + "/pages/faq", tab.action to tab.dataString)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

class SignOutTest : LoginViewTest() {
    @Test
    fun signOutClearsTheUserDeletesDownloadsAndResetsUserState() {
        val main = signIn("leaving@example.com")
        val guid = Guid.newGuid(FREE_BOOK)!!
        val entry = BookLibraryHolder.bookLibrary!!.book(guid)!!
        // Downloading the book, listing it and marking it completed below give sign-out three
        // pieces of user state to clear.
        Provider.bookLoadingController.loadEpub(entry)
        BookLibraryController.readingListController.addToReadingList(guid)
        assertTrue(waitFor { entry.epubState == BookLibraryEntry.State.DOWNLOADED })
        val readBooks = Provider.readBooksListStore.get()!!.value!!
        readBooks.setCompleted(guid, true)
        assertTrue(waitFor { readBooks.isCompleted(guid) })
        val list = openSettings(main)
        assertEquals(listOf(main.getString(R.string.account)), texts(rows(list)[0]))
        rows(list).first { texts(it).contains(main.getString(R.string.sign_out)) }.performClick()
        // Sign-out completes asynchronously. Waiting for the book to leave DOWNLOADED gives it
        // time before the stored email, reading list and completed mark are checked.
        assertTrue(waitFor { entry.epubState != BookLibraryEntry.State.DOWNLOADED })
        assertEquals(null, prefs.getString("suomalainen_email", null))
        assertFalse(BookLibraryController.readingListController.readingListContainsGuid(guid))
        assertFalse(readBooks.isCompleted(guid))
        assertTrue(rows(list).any { texts(it).contains(main.getString(R.string.sign_in)) })
    }
}
