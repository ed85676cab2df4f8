/*
 * Points the appconfig's content URL at a missing path before the app starts, so the first content
 * load fails. The test waits for the error dialog with its message, then clicks its positive
 * button. exitStatusOf must report exit status 0.
 */
package fi.syrinex.julkaisut

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest

/** A first content load that fails shows the app's own error alert, whose button ends the app. */
class ContentLoadErrorTest : AppTest() {
    companion object {
        @JvmStatic
        @BeforeClass
        fun feedAtAMissingPath() {
            // JUnit runs AppTest's startServer before this subclass method, so the server already
            // exists here.
            server.setAppconfigValue("app_content_url", "\"{{base}}/content/missing.json\"")
        }
    }

    @Test
    fun aFailingFirstLoadShowsTheErrorAlert() {
        launch()
        val message = "The content could not be loaded. Check the network connection and start the app again."
        // getLatestDialog can be null at first; comparing with true treats that as not yet shown.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains(message) } == true })
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // settle runs inside the block so an exit posted to the main looper still happens while
        // exits are caught.
        assertEquals(0, exitStatusOf { alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle() })
    }
}
