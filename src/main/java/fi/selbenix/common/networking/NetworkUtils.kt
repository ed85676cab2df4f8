/*
 * Builds HTTP request strings: a Basic authorization header, and a query string in the same form
 * that queryParams parses.
 */
package fi.selbenix.common.networking

import android.util.Base64

import fi.selbenix.common.extensions.QueryKeyValuePair

object NetworkUtils {
    const val BASIC_AUTH_PREFIX = "Basic "

    @JvmStatic
    fun encodeBasicAuthorization(username: String, password: String): String {
        val stringToEncode = "$username:$password"
        // NO_WRAP omits line breaks, and URL_SAFE uses - and _ instead of + and /. For example,
        // "user" and "pass" give "Basic dXNlcjpwYXNz".
        val encodedString = Base64.encodeToString(stringToEncode.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
        return "$BASIC_AUTH_PREFIX$encodedString"
    }

    @JvmStatic
    fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
        // Keys and values are joined without encoding: [(a,1),(b,null)] gives "a=1&b", and an
        // empty list gives "".
        var queryString = ""
        for (param in queryParams) {
            val (key, value) = param
            if (queryString.isNotEmpty()) queryString += "&"
            queryString += key
            if (value != null) {
                queryString += "=$value"
            }
        }
        return queryString
    }
}
