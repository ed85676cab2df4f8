/*
 * Builds login view presenters that share the context and content feed state given once at
 * construction.
 */
package fi.selbenix.booksappui

import android.content.Context

import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booksappui.login.LoginViewPresenter

class PresenterFactory(private val context: Context, private val contentFeedState: ContentFeedState) {

    fun loginViewPresenter(): LoginViewPresenter = LoginViewPresenter(context, contentFeedState)
}
