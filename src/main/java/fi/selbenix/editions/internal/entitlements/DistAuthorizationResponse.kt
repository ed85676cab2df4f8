/*
 * Holds a parsed authenticate response together with its whole JSON root for later processing.
 */
package fi.selbenix.editions.internal.entitlements

import org.json.JSONObject

class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val maggioBearerToken: String?,
    val json: JSONObject,
)
