package fi.selbenix.booksappui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import fi.selbenix.booksappui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest

class SignInTest : AppTest() {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_token_gateway_prefs", Context.MODE_PRIVATE)

    /** The login view the app presents once after start. */
    private fun loginView(): Activity {
        val main = launch()
        var started: Intent? = null
        assertTrue(waitFor { started = shadowOf(main).nextStartedActivity; started?.component?.className == LoginActivity::class.java.name })
        return open(started!!)
    }

    private fun field(a: Activity, id: Int) = a.findViewById<EditText>(id)
    private fun button(a: Activity, id: Int) = a.findViewById<Button>(id)
    private fun codeFor(email: String) = server.log().last { it.startsWith("sign-in code for $email:") }.substringAfter(": ").take(6)

    private fun sendEmail(a: Activity, email: String) {
        field(a, R.id.login_view_email_field).setText(email)
        assertTrue(button(a, R.id.email_button).isEnabled)
        button(a, R.id.email_button).performClick()
    }

    @Test
    fun signInWithTheCodeTheServerSent() {
        val login = loginView()
        sendEmail(login, "reader@example.com")
        assertTrue(waitFor { login.findViewById<View>(R.id.login_view_confirm).visibility == View.VISIBLE })
        field(login, R.id.login_view_confirm_code_field).setText(codeFor("reader@example.com"))
        button(login, R.id.code_button).performClick()
        assertTrue(waitFor { login.isFinishing })
        assertEquals("reader@example.com", prefs.getString("suomalainen_email", null))
        assertTrue(prefs.getString("alpo_token", null)!!.count { it == '.' } == 2)
    }
}
