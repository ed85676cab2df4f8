package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable

/**
 * The signed-in user's stored details and the latest entitlements response.
 */
interface AlpoUserInformation {
    val token: String?
    val email: String?
    val username: String?
    val tokenData: AlkoJwtData?
    val response: CurrentValueObservable<Optional<AlpoEntitlementsResponse>>

    fun setUserInformation(email: String, username: String?, response: AlpoEntitlementsResponse)
}
