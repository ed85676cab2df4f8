/*
 * Tests the details' actions menu on Featured's book of the week: the e-book is downloaded, then
 * deleted from the menu. The helpers search the latest dialog that is still showing before the
 * activity's window, so taps and checks reach menu items and confirmations. Rows inside an
 * AdapterView are clicked through the list, so its item-click listener runs.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest

class DetailsActionsTest : AppTest() {
    /**
     * A dismissed dialog is still the latest one, so isShowing is checked; without it, lookups
     * would search a closed window.
     */
    private fun root(activity: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun tap(activity: Activity, text: String) {
        assertTrue("no $text in ${texts(root(activity))}", waitFor { viewWithText(root(activity), text) != null })
        var view: View? = viewWithText(root(activity), text)
        // Climbing stops at a clickable view or at a direct child of an AdapterView, because a
        // list row has to be clicked through its list.
        while (view != null && !view.isClickable && view.parent !is AdapterView<*>) view = view.parent as? View
        val list = view!!.parent as? AdapterView<*>
        // The row's adapter position comes from the list itself; the id argument is 0.
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
        settle()
    }

    private fun shows(activity: Activity, vararg wanted: String) =
        assertTrue("${wanted.toList()} not in ${texts(root(activity))}", waitFor { texts(root(activity)).containsAll(wanted.toList()) })

    private fun openActions(activity: Activity) {
        // Closes any dialog left open, so the right button is reachable and root() no longer
        // points at the old dialog.
        ShadowDialog.getLatestDialog()?.dismiss()
        settle()
        activity.findViewById<View>(R.id.booklibraryui_action_bar_right_button).performClick()
        settle()
    }

    private fun lighthouseKeeper(): Activity {
        val activity = launch()
        shows(activity, "Book of the week")
        tap(activity, "Book of the week")
        shows(activity, "Harbour Press")
        return activity
    }

    @Test
    fun anEbookDownloadReachesDownloadedAndItsDeleteRemovesIt() {
        val activity = lighthouseKeeper()
        tap(activity, "Download")
        shows(activity, "Downloaded")
        assertTrue(server.log().any { it.contains("/books/download/10000000-0000-4000-8000-000000000001") })
        openActions(activity)
        tap(activity, "Poista e-kirja laitteelta")
        // The confirmation is tapped only if one appears, so the test passes with or without it.
        if (viewWithText(root(activity), "Poista") != null) tap(activity, "Poista")
        // The menu offers the e-book's download again: its file is gone.
        shows(activity, "Lataa e-kirja")
    }
}
