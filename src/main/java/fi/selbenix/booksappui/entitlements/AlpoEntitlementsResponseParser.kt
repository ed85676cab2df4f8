/*
 * Turns an entitlements response body into an AlpoEntitlementsResponse, or null when it cannot.
 * The public entry point reads the top-level JSON, requires a token, and passes each optional
 * section to its own private helper. Each array helper parses entries one by one inside its own
 * try block, so a malformed entry is logged and dropped while the rest of the list survives. One
 * shared date format parses the subscription end date.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AlpoEntitlementsResponseParser {
    /**
     * Z expects a numeric offset such as +0200.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)

    /**
     * Returns null for null input, for text that is not a JSON object, or when the token is
     * missing; the optional sections never cause a null result.
     */
    fun parseTokenFromResponse(responseString: String?): AlpoEntitlementsResponse? {
        return responseString?.let {
            try {
                val json = JSONObject(it)
                // optString gives an empty string for a missing key, and a null result here leads
                // to the null return below.
                val token = json.optString("token").ifNotNullOrBlank()
                // optJSONObject is null when the key is absent or not an object, and
                // parseSubscriptionInfo can also return null, so both cases leave subscriptionInfo
                // null.
                val subscriptionInfo = json.optJSONObject("subscription")
                    ?.let { subscriptionJson -> parseSubscriptionInfo(subscriptionJson) }
                // A present array always yields a list, possibly empty if every entry was
                // malformed.
                val alerts = json.optJSONArray("alerts")?.let { alertsJson -> parseAlerts(alertsJson) }
                val settingsLinks = json.optJSONArray("settings_links")
                    ?.let { settingsLinksJson -> parseSettingsLinks(settingsLinksJson) }
                val subaccounts = json.optJSONArray("subaccounts")
                    ?.let { subaccountsJson -> parseSubaccounts(subaccountsJson) }

                if (token != null) {
                    AlpoEntitlementsResponse(
                        json = responseString,
                        jwt = token,
                        subscriptionInfo = subscriptionInfo,
                        alerts = alerts,
                        settingsLinks = settingsLinks,
                        subaccounts = subaccounts
                    )
                } else {
                    null
                }
            } catch (exception: Exception) {
                Log.warn(exception)
                null
            }
        }
    }

    private fun parseSubscriptionInfo(subscriptionJson: JSONObject): AlpoEntitlementsResponse.SubscriptionInfo? {
        val endDate = try {
            // A missing endDate becomes an empty string, which parse rejects, so it ends as null.
            dateFormat.parse(subscriptionJson.optString("endDate"))
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }

        val trial = try {
            // getBoolean throws when trial is absent or not a boolean value.
            subscriptionJson.getBoolean("trial")
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }
        // Both fields are required; willAutoRenew falls back to false when missing.
        return if (endDate != null && trial != null) {
            AlpoEntitlementsResponse.SubscriptionInfo(
                trial = subscriptionJson.getBoolean("trial"),
                endDate = endDate,
                willAutoRenew = subscriptionJson.optBoolean("willAutoRenew", false)
            )
        } else {
            null
        }
    }

    private fun parseAlerts(alertsJson: JSONArray): List<AlertDescription> {
        val entries = mutableListOf<AlertDescription>()
        val N = alertsJson.length()
        var i = 0
        while (i < N) {
            // One try per alert: a bad field or a bad button drops the whole alert but keeps the
            // others.
            try {
                val entry = alertsJson.getJSONObject(i)

                val title = entry.getString("title")
                val identifier = entry.optString("identifier").ifNotNullOrBlank()
                // The has check makes a missing max_version null, while a non-integer value throws
                // and drops the alert.
                val maxVersion = if (entry.has("max_version")) entry.getInt("max_version") else null
                val nagType = entry.getString("nag_type")
                val buttons = mutableListOf<AlertDescription.Button>()
                val buttonsJson = entry.getJSONArray("buttons")
                var j = 0
                val M = buttonsJson.length()
                while (j < M) {
                    val buttonJson = buttonsJson.getJSONObject(j)
                    val buttonTitle = buttonJson.getString("title")
                    // A missing or blank actionURL gives a button with no URL; a malformed one
                    // throws and drops the alert.
                    val buttonActionUrl = buttonJson.optString("actionURL").ifNotNullOrBlank()?.run(::URL)
                    val button = AlertDescription.Button(buttonTitle, buttonActionUrl)
                    buttons.add(button)
                    j++
                }
                // The last argument is always null for alerts from this response.
                entries.add(AlertDescription(title, buttons, identifier, maxVersion, nagType, null))
            } catch (exception: Exception) {
                Log.warn(exception)
            }
            i++
        }
        return entries
    }

    private fun parseSettingsLinks(settingsLinksJson: JSONArray): List<AlpoEntitlementsResponse.SettingsLink> {
        val entries = mutableListOf<AlpoEntitlementsResponse.SettingsLink>()
        val N = settingsLinksJson.length()
        var i = 0
        while (i < N) {
            try {
                val entry = settingsLinksJson.getJSONObject(i)

                val title = entry.getString("title")
                val urlString = entry.getString("url")
                // The URL constructor throws on a malformed address, which drops only this link.
                val url = URL(urlString)
                val openExternalBrowser = entry.optBoolean("open_external_browser", false)
                val settingsLink = AlpoEntitlementsResponse.SettingsLink(title, url, openExternalBrowser)
                entries.add(settingsLink)
            } catch (exception: Exception) {
                Log.warn(exception)
            }
            i++
        }
        return entries
    }

    private fun parseSubaccounts(subaccountsJson: JSONArray): List<AlpoEntitlementsResponse.Subaccount> {
        val entries = mutableListOf<AlpoEntitlementsResponse.Subaccount>()
        val N = subaccountsJson.length()
        var i = 0
        while (i < N) {
            try {
                val entry = subaccountsJson.getJSONObject(i)

                val nickname = entry.getString("nickname")
                // Nickname, primary and token are all required; an entry missing any of them is
                // skipped.
                val primary = entry.getBoolean("primary")
                val token = entry.getString("token")
                val settingsLink = AlpoEntitlementsResponse.Subaccount(nickname, primary, token)
                entries.add(settingsLink)
            } catch (exception: Exception) {
                Log.warn(exception)
            }
            i++
        }
        return entries
    }
}
