/*
 * Turns a raw authenticate body into a DistAuthorizationResponse. Blank or malformed JSON returns
 * null, and malformed JSON is logged first. The parsed root is kept in the response.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Parses an "authenticate" response:
 * `{"authorization": {"blob", "expires"}, "entitlements": {...}, "maggio_bearer_token"}`.
 * The authorization is null when there is no blob; missing entitlements give no access.
 */
internal object DistAuthorizationResponseParser {
    fun parseResponse(json: String): DistAuthorizationResponse? {
        if (json.isBlank()) return null
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            Log.warn(e)
            return null
        }
        // Entitlements are parsed before the authorization so the DistAuthorization built below
        // can carry them. When parseEntitlements returns null, the fallback grants nothing.
        val entitlements = DistEntitlementsParser.parseEntitlements(root.optJSONObject("entitlements"))
            ?: IssueAccessEntitlements.access(null, null)
        val authorization = root.optJSONObject("authorization")?.let { authorizationJson ->
            val blob = authorizationJson.optString("blob")
            if (blob.isEmpty()) {
                null
            } else {
                // An empty or missing "expires" gives a null expiry date, which DistAuthorization
                // treats as never expiring.
                val expires = authorizationJson.optString("expires").ifEmpty { null }
                DistAuthorization(blob, expires?.let { DateFormatProvider.parseWithoutTimeZone(it) }, entitlements)
            }
        }
        // Checking isNull first means both a missing key and a JSON null give a null token rather
        // than a string.
        val bearerToken = if (root.isNull("maggio_bearer_token")) null else root.optString("maggio_bearer_token")
        return DistAuthorizationResponse(authorization, bearerToken, root)
    }
}
