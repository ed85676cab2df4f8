/*
 * Signs users in through the app's login view under Robolectric, with the server supplying the
 * one-time code it sent to each email. LoginViewTest holds the shared steps in order: launch and
 * wait for LoginActivity on top, type an email, wait for the code step, then type the server's
 * code. signIn chains these steps and returns the main activity once the login view finishes. The
 * test classes check what a sign-in stores in the preferences, the verify link, the error toasts
 * for rejected emails and codes, and choosing among an account's profiles.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import fi.selbenix.booksappui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest

/** The login view the app presents once after start. (The app's singletons live per JVM, so one start per class.) */
abstract class LoginViewTest : AppTest() {
    /**
     * A getter, so each read fetches the preferences from the application again. The file name has
     * to match the one the app writes sign-in data to, or every check below sees nulls.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_token_gateway_prefs", Context.MODE_PRIVATE)

    /** The login view the start opens over the main activity. */
    fun loginView(): ActivityController<LoginActivity> {
        launch()
        assertTrue(waitFor { device.follow(); device.top!!.get() is LoginActivity })
        settle()
        @Suppress("UNCHECKED_CAST")
        return device.top as ActivityController<LoginActivity>
    }

    fun confirmShown(a: Activity) = waitFor { a.findViewById<View>(R.id.login_view_confirm).visibility == View.VISIBLE }
    /**
     * Only the latest toast is compared, so an earlier toast with another message does not satisfy
     * the wait.
     */
    fun toastSaying(id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(id) }

    fun field(a: Activity, id: Int) = a.findViewById<EditText>(id)
    fun button(a: Activity, id: Int) = a.findViewById<Button>(id)
    fun sendEmail(a: Activity, email: String) {
        field(a, R.id.login_view_email_field).setText(email)
        // Asserting the button enabled first means only emails the view accepts are sent;
        // SignInErrorsTest checks the disabled cases on their own.
        assertTrue(button(a, R.id.email_button).isEnabled)
        button(a, R.id.email_button).performClick()
    }

    /** Sends the email, and once the code step shows, types and sends the code the server sent. */
    fun enterCode(a: Activity, email: String) {
        sendEmail(a, email)
        assertTrue(confirmShown(a))
        // codeSentTo reads back the code the server sent to this email, so it can only be asked
        // after sendEmail has made the server send one.
        field(a, R.id.login_view_confirm_code_field).setText(server.codeSentTo(email))
        button(a, R.id.code_button).performClick()
    }

    /** Signs in through the login view the start shows, with the code the server sent; gives the main activity. */
    fun signIn(email: String): Activity {
        val login = loginView()
        enterCode(login.get(), email)
        // A finishing login view marks a completed sign-in; after device.follow(), controller's
        // activity is returned as the main one.
        assertTrue(waitFor { login.get().isFinishing })
        device.follow()
        return controller.get()
    }
}

class SignInTest : LoginViewTest() {
    @Test
    fun signInWithTheCodeTheServerSent() {
        val login = loginView().get()
        enterCode(login, "reader@example.com")
        assertTrue(waitFor { login.isFinishing })
        assertEquals("reader@example.com", prefs.getString("suomalainen_email", null))
        // The token is checked only for its shape: exactly two dots, so three dot-separated parts.
        assertTrue(prefs.getString("alpo_token", null)!!.count { it == '.' } == 2)
        // The account's answer brings its alert to the main activity the sign-in uncovers, once.
        device.follow()
        val alert = "You have no subscription: only free titles open."
        assertTrue(waitFor(5) { dialogShows(alert) })
        // Taking the activity through a full stop and restart replays its return to the
        // foreground, and the count below shows the alert was not shown a second time.
        controller.pause().stop().restart().start().resume()
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { texts(it.window!!.decorView).contains(alert) })
    }

}

class SignInLinkTest : LoginViewTest() {
    @Test
    fun signInWithTheVerifyLink() {
        val controller = loginView()
        sendEmail(controller.get(), "linked@example.com")
        assertTrue(confirmShown(controller.get()))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("kuule://verify?code=" + server.codeSentTo("linked@example.com")))
        val app = RuntimeEnvironment.getApplication()
        // Checks that the manifest routes this link to LoginActivity before the device opens it,
        // so the intent filter is covered as well.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        device.open(link)
        assertTrue(waitFor { controller.get().isFinishing })
        assertEquals("linked@example.com", prefs.getString("suomalainen_email", null))
    }

}

class SignInErrorsTest : LoginViewTest() {
    @Test
    fun signInErrorsShowTheirMessageAndKeepTheUserOut() {
        val login = loginView().get()
        // Each of these inputs leaves the send button disabled; the assert's message names
        // whichever input failed.
        for (bad in listOf("", "ab", "a@@b.fi")) {
            field(login, R.id.login_view_email_field).setText(bad)
            assertFalse(bad, button(login, R.id.email_button).isEnabled)
        }
        sendEmail(login, "a@b")
        assertTrue(toastSaying(R.string.loginErrorInvalidEmail))
        sendEmail(login, "nobody@example.com")
        assertTrue(toastSaying(R.string.loginErrorNoAccount))
        sendEmail(login, "typo@example.com")
        assertTrue(confirmShown(login))
        // Picks a code sure to differ from the real one: BBBBBB if the sent code is AAAAAA,
        // otherwise AAAAAA.
        val wrong = if (server.codeSentTo("typo@example.com") == "AAAAAA") "BBBBBB" else "AAAAAA"
        field(login, R.id.login_view_confirm_code_field).setText(wrong)
        button(login, R.id.code_button).performClick()
        assertTrue(toastSaying(R.string.loginErrorInvalidCode))
        assertTrue(login.findViewById<View>(R.id.login_view_confirm).visibility == View.VISIBLE)
        assertFalse(login.isFinishing)
        assertEquals(null, prefs.getString("alpo_token", null))
    }
}

class ProfileChoiceTest : LoginViewTest() {
    @Test
    fun anAccountWithSubaccountsSignsInAsTheChosenProfile() {
        val login = loginView().get()
        enterCode(login, "family@example.com")
        val profiles = login.findViewById<ViewGroup>(R.id.profile_selection_account_container)
        assertTrue(waitFor { profiles.childCount == 2 && login.findViewById<View>(R.id.login_view_profile_selection).visibility == View.VISIBLE })
        // The primary profile's entry wraps its name, Parent, in the string resource; the
        // subaccount shows its name alone. No token is stored while a profile is still to be
        // chosen.
        assertEquals(listOf(login.getString(R.string.profile_selection_primary_user, "Parent"), "Kid"), texts(profiles))
        assertEquals(null, prefs.getString("alpo_token", null))
        profiles.getChildAt(1).performClick()
        assertTrue(waitFor { login.isFinishing })
        // The chosen profile goes to username, while the email stays that of the signed-in
        // account.
        assertEquals("family@example.com" to "Kid", prefs.getString("suomalainen_email", null) to prefs.getString("username", null))
    }
}
