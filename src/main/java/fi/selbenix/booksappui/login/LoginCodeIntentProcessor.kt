/*
 * Pulls the login code from a deep link: a URI with host verify and code=123 gives 123.
 */
package fi.selbenix.booksappui.login

import android.content.Intent

object LoginCodeIntentProcessor {

    fun code(intent: Intent?): String? {
        val uri = intent?.data ?: return null

        return when (uri.host) {
            "verify" -> uri.getQueryParameter("code")
            else -> null
        }
    }
}
