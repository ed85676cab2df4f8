package fi.syrinex.julkaisut

import android.app.AlertDialog
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest

/** The appconfig's alert at start, by its nag type, with its buttons. */
class AppconfigAlertTest : AppTest() {
    companion object {
        fun alert(nag: String) = """{"title": "Notice $nag", "identifier": "$nag-1", "nag_type": "$nag",
            "buttons": [{"title": "OK"}, {"title": "Read more", "actionURL": "{{base}}/pages/faq"}]}"""

        @JvmStatic
        @BeforeClass
        fun onceAlert() {
            server.setAppconfigValue("alert", alert("once"))
        }
    }

    private fun shown(title: String) = ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).title == title }

    private fun showing(title: String) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).title == title }

    /** The app goes to the background and comes back: a foreground refresh, as its lifecycle code sees it. */
    private fun toBackgroundAndBack() {
        controller.pause().stop()
        settle()
        controller.restart().resume()
        settle()
    }

    @Test
    fun alertsShowByTheirNagTypeWithTheirButtons() {
        // ONCE: shown at the first start, with its buttons; "Read more" opens its URL.
        launch()
        val once = showing("Notice once")!!
        assertEquals(listOf("OK", "Read more"), (0 until once.listView.adapter.count).map { once.listView.adapter.getItem(it).toString() })
        shadowOf(once).clickOnItem(1)
        assertFalse(once.isShowing)
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(started.any { it.dataString == server.baseUrl() + "/pages/faq" })
        // ... and not at the next start, after back has closed the app.
        device.back()
        launch()
        assertEquals(1, shown("Notice once"))

        // ALWAYS: shown when it arrives, not again within five minutes, again after that.
        server.setAppconfigValue("alert", alert("always"))
        toBackgroundAndBack()
        shadowOf(showing("Notice always")!!).clickOnItem(0)
        toBackgroundAndBack()
        assertEquals(1, shown("Notice always"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fi.selbenix.booklibraryui.AppconfigAlertPresenter", Context.MODE_PRIVATE)
        prefs.edit().putLong("lastshown always-1", System.currentTimeMillis() - 6 * 60 * 1000).commit()
        toBackgroundAndBack()
        assertEquals(2, shown("Notice always"))
        showing("Notice always")!!.dismiss()

        // ALWAYS_QUIT: shown at every start; its button ends the app.
        server.setAppconfigValue("alert", alert("always_quit"))
        toBackgroundAndBack()
        toBackgroundAndBack()
        assertTrue(shown("Notice always_quit") >= 2)
        val quit = showing("Notice always_quit")!!
        assertEquals(0, exitStatusOf { shadowOf(quit).clickOnItem(0) })
    }
}
