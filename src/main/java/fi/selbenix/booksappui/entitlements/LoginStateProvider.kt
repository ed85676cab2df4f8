package fi.selbenix.booksappui.entitlements

import io.reactivex.Observable

/**
 * loginStateDidChange emits each time isLoggedIn flips.
 */
interface LoginStateProvider {
    val isLoggedIn: Boolean
    val loginStateDidChange: Observable<Unit>
}
