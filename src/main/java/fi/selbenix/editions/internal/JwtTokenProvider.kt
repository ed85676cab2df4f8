package fi.selbenix.editions.internal

import android.util.Base64
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.tryCatch
import fi.selbenix.editions.internal.entitlements.JwtProvider
import org.json.JSONObject
import java.util.UUID

/**
 * Hands the app's token (a JWT) to the issue download-info and entitlements calls. A token whose
 * "exp" has passed is refreshed before it is handed on.
 */
internal class JwtTokenProvider(private val tokenProvider: TokenProvider) : JwtProvider {
    private val trigger = TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD

    override fun provideValidJwt(issueId: UUID?, completion: (String?, Exception?) -> Unit) {
        if (!tokenProvider.hasToken) {
            completion(null, Exception("No token"))
            return
        }
        tokenProvider.token(TokenProvider.RequestReason.NoToken(issueId), trigger) { jwt ->
            if (jwt != null && hasExpired(jwt)) {
                tokenProvider.token(TokenProvider.RequestReason.NoAccess, trigger) { refreshed ->
                    completion(refreshed, if (refreshed == null) Exception("Token refresh failed") else null)
                }
            } else {
                completion(jwt, if (jwt == null) Exception("No token") else null)
            }
        }
    }

    override fun jwtDoesNotProvideEntitlements(issueId: UUID?) {
        tokenProvider.token(TokenProvider.RequestReason.NoEntitlements(), trigger) {}
    }

    override fun jwtHasExpiredOrIsInvalid() {
        // Asks for a refreshed token; the app keeps it for the next provideValidJwt.
        tokenProvider.token(TokenProvider.RequestReason.NoAccess, trigger) {}
    }

    private fun hasExpired(jwt: String): Boolean {
        val payload = jwt.split(".").getOrNull(1) ?: return false
        val exp = tryCatch(false) {
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))).optLong("exp")
        } ?: 0L
        return exp > 0 && exp * 1000 < System.currentTimeMillis()
    }
}
