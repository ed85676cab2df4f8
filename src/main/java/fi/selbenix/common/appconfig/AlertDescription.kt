/*
 * Models a start-up alert as Gson reads it: a title, buttons that may carry a link, and an
 * optional identifier, version cap, nag type and modification date. The secondary constructor
 * turns a nag type given as text into a NagType through NagType.fromJson, so an unrecognised
 * string becomes null instead of failing.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import java.net.URL
import java.util.Date

/** An alert shown at start, from appconfig's "alert" or the entitlements response. */
class AlertDescription(
    @SerializedName("title") val title: String,
    @SerializedName("buttons") val buttons: List<Button>,
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("max_version") val maxVersion: Int?,
    @SerializedName("nag_type") val nagType: NagType?,
    @SerializedName("modified") val modified: Date?
) {
    /** [nagType] as written in JSON ("always", "once", "always_quit"); an unknown one gives null. */
    constructor(title: String, buttons: List<Button>, identifier: String?, maxVersion: Int?, nagType: String?, modified: Date?) :
        this(title, buttons, identifier, maxVersion, NagType.fromJson(nagType), modified)

    class Button(
        @SerializedName("title") val title: String,
        @SerializedName("actionURL") val actionUrl: URL?
    )

    enum class NagType(val jsonValue: String) {
        @SerializedName("always") ALWAYS("always"),
        @SerializedName("once") ONCE("once"),
        @SerializedName("always_quit") ALWAYS_QUIT("always_quit");

        companion object {
            /**
             * The match is exact and case-sensitive, so "Always", "" or null all give null.
             */
            fun fromJson(value: String?): NagType? = values().firstOrNull { it.jsonValue == value }
        }
    }
}
