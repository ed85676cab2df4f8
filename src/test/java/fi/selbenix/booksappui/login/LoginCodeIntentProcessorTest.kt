/*
 * Checks that LoginCodeIntentProcessor.code takes the code query parameter from a link on the
 * verify host, and gives null for another host, a link without the parameter, an intent without
 * data, or a null intent.
 */
package fi.selbenix.booksappui.login

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginCodeIntentProcessorTest {
    /**
     * A view intent carrying the parsed link as its data.
     */
    private fun intent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun verifyLinkGivesItsCode() {
        assertEquals("AB12CD", LoginCodeIntentProcessor.code(intent("kuule://verify?code=AB12CD")))
    }

    @Test
    fun otherHostsAndMissingDataGiveNoCode() {
        assertNull(LoginCodeIntentProcessor.code(intent("kuule://other?code=AB12CD")))
        assertNull(LoginCodeIntentProcessor.code(intent("kuule://verify")))
        // An empty Intent has neither an action nor a data URI.
        assertNull(LoginCodeIntentProcessor.code(Intent()))
        assertNull(LoginCodeIntentProcessor.code(null))
    }
}
