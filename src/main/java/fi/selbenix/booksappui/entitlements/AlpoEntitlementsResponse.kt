/*
 * Holds a parsed entitlements response: the raw JSON text and its token, plus optional
 * subscription details, alerts, settings links and subaccounts, each null when the response lacks
 * that section.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.appconfig.AlertDescription
import java.net.URL
import java.util.Date

/**
 * The nested types describe single entries of the optional sections.
 */
data class AlpoEntitlementsResponse(
    val json: String,
    val jwt: String,
    val subscriptionInfo: SubscriptionInfo?,
    val alerts: List<AlertDescription>?,
    val settingsLinks: List<SettingsLink>?,
    val subaccounts: List<Subaccount>?
) {
    data class SubscriptionInfo(
        val trial: Boolean,
        val endDate: Date,
        val willAutoRenew: Boolean
    )

    data class SettingsLink(
        val title: String,
        val url: URL,
        val openExternalBrowser: Boolean
    )

    data class Subaccount(
        val nickname: String,
        val primary: Boolean,
        val token: String
    )
}
