/*
 * Reads the user id and offline grace period end from the payload part of a JWT. It returns null
 * for a null token, for fewer than two dot-separated parts, and for a payload that is not a JSON
 * object.
 */
package fi.selbenix.booksappui.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object JwtProcessor {
    fun parseJwtData(jwt: String?): AlkoJwtData? {
        if (jwt == null) return null

        val jwtComponents = jwt.split(".")
        // A string without a dot, for example "abc", splits into one part and is rejected here.
        if (jwtComponents.size < 2) {
            Log.warn { "Invalid JWT, components: ${jwtComponents.size}" }
            return null
        }

        // The payload is the second, base64url-encoded component.
        val payload = Base64.decode(jwtComponents[1], Base64.URL_SAFE)
        val payloadJson = String(payload, Charsets.UTF_8)

        return try {
            val data = JSONObject(payloadJson)

            // The "sub" claim is taken as the user id.
            val userId = data.optString("sub").ifNotNullOrBlank()
            // The "ogp" claim is in epoch seconds, so it is converted to milliseconds for Date;
            // for example 1700000000 becomes 1700000000000 ms. A missing or non-positive value
            // means no grace period.
            val ogp = data.optLong("ogp", 0)

            val offlineGracePeriodEndDate = if (ogp > 0) {
                Date(TimeUnit.SECONDS.toMillis(ogp))
            } else {
                null
            }

            AlkoJwtData(userId, offlineGracePeriodEndDate)
        } catch (e: Exception) {
            Log.warn(e)
            return null
        }
    }
}
