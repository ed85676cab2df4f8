/*
 * Supplies JWTs asynchronously and takes reports that a JWT gave no entitlements or was expired or
 * invalid.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.UUID

interface JwtProvider {
    fun provideValidJwt(issueId: UUID?, completion: (jwt: String?, error: Exception?) -> Unit)
    fun jwtDoesNotProvideEntitlements(issueId: UUID?)
    fun jwtHasExpiredOrIsInvalid()
}
