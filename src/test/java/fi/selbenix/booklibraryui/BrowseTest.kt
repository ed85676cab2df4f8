package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

class BrowseTest : AppTest() {
    private fun tap(activity: Activity, text: String) {
        var view: View? = viewWithText(activity.window.decorView, text)
        assertTrue("no $text in ${texts(activity)}", view != null)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    private fun shows(activity: Activity, vararg wanted: String) =
        assertTrue("${wanted.toList()} not in ${texts(activity)}", waitFor { texts(activity).containsAll(wanted.toList()) })

    @Test
    fun featuredBookOpensItsDetailsFromCacheThenServer() {
        val activity = launch()
        shows(activity, "Book of the week")
        tap(activity, "Book of the week")
        shows(activity, "The Lighthouse Keeper", "Harbour Press")
        assertTrue(server.log().any { it.contains("/books/metadata/10000000-0000-4000-8000-000000000001") })
    }
}
